package brinetro;

public class ExportTubeBendGCode
{
	public ExportTubeBendGCode(ADSWindow window, boolean headless)
	{
	}
}
