/* Stand-in for the Buoy library: the base of all widgets, a wrapper around one AWT/Swing component. */
package buoy.widget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.JComponent;

public class Widget {
	protected Component component;
	private final Vector<Link> links = new Vector<Link>();

	/** A target method to call with every event of one type (or a subtype). */
	private static class Link {
		Class<?> eventType;
		Object target;
		Method method;
	}

	public Component getComponent() {
		return component;
	}

	public void repaint() {
		component.repaint();
	}

	public void setBackground(Color c) {
		component.setBackground(c);
	}

	/** Tells the enclosing layout that this widget's size may have changed. */
	public void invalidateSize() {
		if (component instanceof JComponent)
			((JComponent) component).revalidate();
		else
			component.invalidate();
	}

	public Dimension getPreferredSize() {
		return component.getPreferredSize();
	}

	public Dimension getMinimumSize() {
		return component.getMinimumSize();
	}

	public void setMinimumSize(Dimension size) {
		component.setMinimumSize(size);
	}

	/**
	 * From now on every event of the given type sent by this widget calls the target's public
	 * method of that name, with the event as its argument, or with none if the method takes none.
	 */
	public void addEventLink(Class<?> eventType, Object target, String method) {
		Method[] ms = target.getClass().getMethods();
		Method found = null;
		for (int i = 0; i < ms.length; i++) {
			if (!ms[i].getName().equals(method))
				continue;
			Class<?>[] p = ms[i].getParameterTypes();
			if (p.length == 1 && p[0].isAssignableFrom(eventType)) {
				found = ms[i];
				break;
			}
			if (p.length == 0)
				found = ms[i];
		}
		if (found == null)
			throw new IllegalArgumentException("No method " + method + " for " + eventType.getName() + " in "
					+ target.getClass().getName());
		Link l = new Link();
		l.eventType = eventType;
		l.target = target;
		l.method = found;
		links.add(l);
	}

	/** Sends an event to every link that takes its type. */
	void dispatchEvent(Object event) {
		for (int i = 0; i < links.size(); i++) {
			Link l = links.get(i);
			if (!l.eventType.isInstance(event))
				continue;
			try {
				if (l.method.getParameterCount() == 0)
					l.method.invoke(l.target);
				else
					l.method.invoke(l.target, event);
			} catch (InvocationTargetException e) {
				Throwable c = e.getCause();
				if (c instanceof RuntimeException)
					throw (RuntimeException) c;
				if (c instanceof Error)
					throw (Error) c;
				throw new RuntimeException(c);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
