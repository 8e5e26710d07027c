import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;

// one entry of a preferences menu: a check item, or a cascade whose children are radio items
public class MenuItemDesc {
	final String text;
	final SelectionListener action;
	final MenuItemDesc[] children;
	final boolean state;

	public MenuItemDesc(String text, SelectionListener action, MenuItemDesc[] children, boolean state) {
		this.text = text;
		this.action = action;
		this.children = children;
		this.state = state;
	}

	public boolean shouldBeEnabled(TableItem[] backupSel, TableItem[] nameSel) {
		return true;
	}

	// leafStyle is SWT.CHECK at the top level and SWT.RADIO inside a cascade
	MenuItem addTo(Menu menu, int leafStyle, TableItem[] backupSel, TableItem[] nameSel) {
		MenuItem item = new MenuItem(menu, children != null ? SWT.CASCADE : leafStyle);
		item.setText(text);
		if (children != null) {
			Menu sub = new Menu(item);
			for (MenuItemDesc child : children) {
				child.addTo(sub, SWT.RADIO, backupSel, nameSel);
			}
			item.setMenu(sub);
		} else {
			item.setSelection(state);
		}
		if (action != null) {
			item.addSelectionListener(action);
		}
		item.setEnabled(shouldBeEnabled(backupSel, nameSel));
		return item;
	}
}
