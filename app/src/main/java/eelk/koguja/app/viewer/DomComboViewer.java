/*
 * Shows a list of domain objects in a combo by their text (toString) and selects them by id
 * (their getId()).
 */
package eelk.koguja.app.viewer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.widgets.Combo;

public class DomComboViewer<T> {

	private final Combo combo;
	private List<T> source = new ArrayList<>();

	public DomComboViewer(Combo combo) {
		this.combo = combo;
	}

	public void setSource(List<T> source) {
		this.source = source;
		// an object without a text, such as a blank first entry, shows as an empty item
		combo.setItems(source.stream().map(o -> Objects.toString(o == null ? null : o.toString(), "")).toArray(String[]::new));
	}

	public T getSelectedObject() {
		int index = combo.getSelectionIndex();
		return index >= 0 && index < source.size() ? source.get(index) : null;
	}

	/**
	 * Selects the first object whose id equals the given one; with null or an unknown id nothing
	 * is selected.
	 */
	public void setSelectedObject(Integer id) {
		combo.deselectAll();
		for (int i = 0; id != null && i < source.size(); i++) {
			if (id.equals(idOf(source.get(i)))) {
				combo.select(i);
				return;
			}
		}
	}

	private static Object idOf(Object o) {
		try {
			return o.getClass().getMethod("getId").invoke(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(o.getClass().getName() + " has no getId()", e);
		}
	}
}
