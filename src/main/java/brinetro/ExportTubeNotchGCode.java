package brinetro;

import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.ui.ProgressDialog;

import java.util.HashMap;
import java.util.Vector;

public class ExportTubeNotchGCode
{
	public static class UnrolledNotch
	{
		public ObjectInfo notch;
		public Vector<Vec3> points = new Vector<Vec3>();
	}

	public ExportTubeNotchGCode(ADSWindow window)
	{
	}

	public HashMap<ObjectInfo, Vector<UnrolledNotch>> exportArcTubeGCode(double extraLength, boolean writeFiles, int tubeIndex, ProgressDialog progress)
	{
		return new HashMap<ObjectInfo, Vector<UnrolledNotch>>();
	}
}
