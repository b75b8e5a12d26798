/*
 * Base of a search result view: a table with the subclass's columns and cell texts, one row per
 * result.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.search.Result;
import eelk.koguja.lib.search.SearchMode;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Subclasses supply the column headers, the cell texts and a search mode, and this class builds a
 * single-table viewer from them.
 */
public abstract class VResult extends Composite {

	private final TableViewer viewer;

	public VResult(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		viewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		// getColumns runs inside the superclass constructor, before any subclass field
		// initializer, so it must not depend on subclass instance fields.
		for (String name : getColumns()) {
			TableColumn column = new TableColumn(viewer.getTable(), SWT.LEFT);
			column.setText(name);
			column.pack();
		}
		// ArrayContentProvider turns the List passed to setResults into one row per element.
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new ResultLabelProvider());
	}

	protected abstract String[] getColumns();

	public abstract String getColumnLabel(Object o, int column);

	public abstract SearchMode getMode();

	public void setResults(List<? extends Result> results) {
		viewer.setInput(results);
		// Columns are packed again after each new input so their widths fit the new cell texts
		// rather than only the headers.
		for (TableColumn column : viewer.getTable().getColumns())
			column.pack();
	}

	private class ResultLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public String getColumnText(Object element, int columnIndex) {
			// The column index follows the order of getColumns, so getColumnLabel must return
			// texts in that same order.
			return getColumnLabel(element, columnIndex);
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}
}
