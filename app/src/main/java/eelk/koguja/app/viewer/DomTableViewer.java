/*
 * Shows a list of domain objects in a table, one row per object, with the given label provider.
 */
package eelk.koguja.app.viewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Table;

public class DomTableViewer<T> {

	private final TableViewer viewer;
	private List<T> source = new ArrayList<>();

	public DomTableViewer(Table table, DomLabelProvider<T> labelProvider) {
		viewer = new TableViewer(table);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(labelProvider);
	}

	public TableViewer getViewer() {
		return viewer;
	}

	public List<T> getSource() {
		return source;
	}

	public void setSource(List<T> source) {
		this.source = source;
		viewer.setInput(source);
	}
}
