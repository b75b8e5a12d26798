/*
 * Base of a sequence: a unit of user interaction that runs on a parent shell and ends with a
 * SeqResult. Subclasses do their work in exec; callers start it with run.
 */
package eelk.koguja.app.seq;

import org.eclipse.swt.widgets.Shell;

public abstract class Sequence {

	protected final Shell parent;
	/**
	 * Parent of the dialogs that the sequence opens; the same shell as parent.
	 */
	protected final Shell modalParent;

	public Sequence(Shell parent) {
		this.parent = parent;
		this.modalParent = parent;
	}

	protected abstract SeqResult exec();

	public SeqResult run() {
		return exec();
	}
}
