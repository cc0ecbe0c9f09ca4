package brinetro;

import brinetro.object.ObjectInfo;
import brinetro.ui.ProgressDialog;

public class NotchIntersections
{
	public NotchIntersections(Scene scene, ADSWindow window)
	{
	}

	public void setBlocking(boolean blocking)
	{
	}

	public void notchEnds(Scene scene, boolean outer, ObjectInfo tube, ProgressDialog progress)
	{
	}

	public void notchSelectedIntersections(Scene scene, boolean outer, boolean debug)
	{
	}

	public void mergeIntersectingNotches()
	{
	}
}
