/*
 * Label provider of a DomTableViewer: subclasses give each column's text and image.
 */
package eelk.koguja.app.viewer;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;

public abstract class DomLabelProvider<T> extends LabelProvider implements ITableLabelProvider {
}
