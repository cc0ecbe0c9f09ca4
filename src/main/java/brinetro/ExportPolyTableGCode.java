package brinetro;

public class ExportPolyTableGCode
{
	public void exportGroupGCodeHeadless(ADSWindow window)
	{
	}
}
