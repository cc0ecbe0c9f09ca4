package brinetro.translators.step.model;

import java.util.List;
import java.util.Set;

public class STEPEntity
{
	public static STEPEntity parse(String id, String content)
	{
		return null;
	}

	public String getId() { return null; }
	public String getType() { return null; }
	public Set<String> getAllTypes() { return null; }
	public String getName() { return null; }
	public Object getParameter(int i) { return null; }
	public List<Object> getParameters() { return null; }
	public List<Object> getListParameter(int i) { return null; }
	public List<Object> getParametersForType(String t) { return null; }
}
