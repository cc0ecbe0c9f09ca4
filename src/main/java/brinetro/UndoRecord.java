package brinetro;

import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;

import java.util.Vector;

/**
 * The commands that undo one user action, executed in reverse order.
 */
public class UndoRecord
{
	/** data = {ObjectInfo}: removes the object from the scene. */
	public static final int DELETE_OBJECT = 1;
	/** data = {Curve, Vec3[] old positions}: puts the curve's old vertex positions back. */
	public static final int SET_CURVE_POSITIONS = 13;

	private ADSWindow window;
	private boolean redo;
	private Vector<Integer> commands = new Vector<Integer>();
	private Vector<Object[]> data = new Vector<Object[]>();

	public UndoRecord(ADSWindow window, boolean redo)
	{
		this.window = window;
		this.redo = redo;
	}

	public UndoRecord(ADSWindow window, boolean redo, int command, Object[] commandData)
	{
		this(window, redo);
		addCommand(command, commandData);
	}

	public void addCommand(int command, Object[] commandData)
	{
		commands.addElement(command);
		data.addElement(commandData);
	}

	public void execute()
	{
		Scene scene = window.getScene();
		for (int i = commands.size() - 1; i >= 0; i--)
		{
			Object d[] = data.elementAt(i);
			if (commands.elementAt(i) == DELETE_OBJECT)
			{
				int index = scene.getObjects().indexOf(d[0]);
				if (index >= 0)
					scene.removeObject(index);
			}
			else if (commands.elementAt(i) == SET_CURVE_POSITIONS)
			{
				((Curve) d[0]).setVertexPositions((Vec3[]) d[1]);
				for (ObjectInfo info : scene.getObjects())
					if (info.getObject() == d[0])
						info.clearCachedMeshes();
			}
		}
		window.rebuildItemList();
		window.updateImage();
	}
}
