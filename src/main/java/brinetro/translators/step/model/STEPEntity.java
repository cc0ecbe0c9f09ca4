package brinetro.translators.step.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance of an ISO 10303-21 data section: its id ("#12"), its type or, for a complex
 * instance, its types in the order written, and the parameters of each. References, numbers,
 * enumerations (".T."), "$" and "*" are kept as written; strings lose their quotes (with ''
 * read as '); aggregates become (nested) lists. A typed parameter such as PARAMETER_VALUE(0.)
 * gives its value.
 */
public class STEPEntity
{
    private String id;
    private String name;
    private final Map<String, List<Object>> parts = new LinkedHashMap<>();
    private final List<Object> parameters = new ArrayList<>();

    private String text;
    private int pos;

    private STEPEntity() {}

    /**
     * Parses the content of the statement "#12=CARTESIAN_POINT('',(0.,0.,1.));", given as the id
     * "#12" and the content "CARTESIAN_POINT('',(0.,0.,1.))". Complex instances are written
     * "(A(...) B(...))". Text past a missing parenthesis ends the instance.
     */
    public static STEPEntity parse(String id, String content)
    {
        STEPEntity e = new STEPEntity();
        e.id = id;
        e.text = content.trim();
        boolean complex = e.text.startsWith("(");
        if (complex)
            e.pos = 1;
        while (e.pos < e.text.length())
        {
            e.skipSpace();
            int start = e.pos;
            while (e.pos < e.text.length() && (Character.isLetterOrDigit(e.text.charAt(e.pos)) || e.text.charAt(e.pos) == '_'))
                e.pos++;
            String type = e.text.substring(start, e.pos);
            e.skipSpace();
            if (type.isEmpty() || e.pos >= e.text.length() || e.text.charAt(e.pos) != '(')
                break;
            e.pos++;
            e.skipSpace();
            boolean named = e.parts.isEmpty() && e.text.startsWith("'", e.pos);
            List<Object> params = e.readList();
            if (named)
                e.name = (String) params.get(0);
            e.parts.put(type, params);
            e.parameters.addAll(params);
            if (!complex)
                break;
        }
        e.text = null;
        return e;
    }

    private void skipSpace()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    /**
     * Reads the values up to the ')' that closes a list whose '(' was just read.
     */
    private List<Object> readList()
    {
        List<Object> list = new ArrayList<>();
        while (true)
        {
            skipSpace();
            if (pos >= text.length())
                return list;
            char c = text.charAt(pos);
            if (c == ')')
            {
                pos++;
                return list;
            }
            if (c == ',')
            {
                pos++;
                continue;
            }
            if (c == '(')
            {
                pos++;
                list.add(readList());
            }
            else if (c == '\'')
            {
                StringBuilder s = new StringBuilder();
                pos++;
                while (pos < text.length())
                {
                    char d = text.charAt(pos++);
                    if (d == '\'')
                    {
                        if (pos < text.length() && text.charAt(pos) == '\'')
                            pos++;
                        else
                            break;
                    }
                    s.append(d);
                }
                list.add(s.toString());
            }
            else
            {
                int start = pos;
                while (pos < text.length() && ",()".indexOf(text.charAt(pos)) < 0 && !Character.isWhitespace(text.charAt(pos)))
                    pos++;
                String token = text.substring(start, pos);
                skipSpace();
                if (pos < text.length() && text.charAt(pos) == '(' && Character.isLetter(token.charAt(0)))
                {
                    pos++;
                    List<Object> value = readList();
                    list.add(value.size() == 1 ? value.get(0) : value);
                }
                else
                    list.add(token);
            }
        }
    }

    public String getId()
    {
        return id;
    }

    /**
     * The type, or the first type of a complex instance.
     */
    public String getType()
    {
        return parts.isEmpty() ? "" : parts.keySet().iterator().next();
    }

    public Set<String> getAllTypes()
    {
        return parts.keySet();
    }

    /**
     * The first parameter when it is a quoted string, else null.
     */
    public String getName()
    {
        return name;
    }

    /**
     * The parameters of all parts, in order; null past the end.
     */
    public Object getParameter(int i)
    {
        return i >= 0 && i < parameters.size() ? parameters.get(i) : null;
    }

    public List<Object> getParameters()
    {
        return parameters;
    }

    /**
     * Parameter i when it is a list, else null.
     */
    @SuppressWarnings("unchecked")
    public List<Object> getListParameter(int i)
    {
        Object p = getParameter(i);
        return p instanceof List ? (List<Object>) p : null;
    }

    /**
     * The parameters of the part of that type, or null when there is none.
     */
    public List<Object> getParametersForType(String t)
    {
        return parts.get(t);
    }
}
