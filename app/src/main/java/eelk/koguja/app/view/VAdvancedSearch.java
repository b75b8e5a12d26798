/*
 * Base of an advanced search form over an expression type E. The constructor builds the widgets
 * through initControls, which therefore runs before the subclass's field initializers.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.search.SearchMode;

import java.util.List;

import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;

public abstract class VAdvancedSearch<E> extends Composite {

	/**
	 * Set by the subclass's initControls; it has no initializer, so the constructor keeps it.
	 */
	protected DomComboViewer<DomCongregation> vwrCongregation;

	public VAdvancedSearch(Composite parent, int style) {
		super(parent, style);
		initControls();
	}

	public abstract void registerSubmitOnEnter(KeyListener keyListener);

	protected abstract void initControls();

	public abstract void fillExp(E expression);

	public abstract void loadExp(E expression);

	public abstract E createExp();

	public abstract boolean validateSearch();

	public abstract SearchMode getMode();

	public abstract void updateControls();

	protected abstract void fillStandardList();

	public abstract void setCongregations(List<DomCongregation> congregations);
}
