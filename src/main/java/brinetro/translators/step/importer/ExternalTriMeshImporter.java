package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Meshes a whole STEP file with an external mesher, gmsh or the command in the setting
 * ADS_TRIMESH_COMMAND (a system property, else an environment variable), run as
 * "command file.stp -2 -format stl -o out.stl".
 */
class ExternalTriMeshImporter
{
    private ExternalTriMeshImporter() {}

    static boolean isEnabled()
    {
        return command() != null;
    }

    /**
     * The command as an executable file, or null when it is not on the PATH.
     */
    private static String command()
    {
        String c = System.getProperty("ADS_TRIMESH_COMMAND", System.getenv("ADS_TRIMESH_COMMAND"));
        if (c == null || c.isBlank())
            c = "gmsh";
        if (c.contains(File.separator))
            return new File(c).canExecute() ? c : null;
        String path = System.getenv("PATH");
        for (String dir : (path == null ? "" : path).split(File.pathSeparator))
            if (!dir.isEmpty() && new File(dir, c).canExecute())
                return new File(dir, c).getPath();
        return null;
    }

    /**
     * The mesher's STL surface mesh of the whole file as one TriangleMesh, or null when the
     * mesher is missing, fails or gives no triangles.
     */
    static ObjectInfo importStepAsTriangulatedMesh(File f, String name, CoordinateSystem coords)
    {
        String command = command();
        if (command == null)
            return null;
        File stl = null;
        try
        {
            stl = File.createTempFile("step", ".stl");
            Process p = new ProcessBuilder(command, f.getAbsolutePath(), "-2", "-format", "stl", "-o", stl.getAbsolutePath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(300, TimeUnit.SECONDS))
            {
                p.destroyForcibly();
                return null;
            }
            List<Vec3> v = new ArrayList<>();
            List<int[]> faces = new ArrayList<>();
            if (p.exitValue() == 0)
                readSTL(Files.readAllBytes(stl.toPath()), v, faces);
            return STEPImporterUtils.meshInfo(v, faces, coords, name);
        }
        catch (IOException | InterruptedException | RuntimeException e)
        {
            System.out.println("External triangulation failed: " + e.getMessage());
            return null;
        }
        finally
        {
            if (stl != null)
                stl.delete();
        }
    }

    /**
     * Reads a binary STL (84 + 50 bytes per triangle) or an ASCII one, sharing equal vertices.
     */
    private static void readSTL(byte[] b, List<Vec3> v, List<int[]> faces)
    {
        List<Vec3> corners = new ArrayList<>();
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        if (b.length >= 84 && 84 + 50L * buf.getInt(80) == b.length)
        {
            for (int t = 0; t < buf.getInt(80); t++)
                for (int k = 0; k < 3; k++)
                {
                    int at = 84 + 50 * t + 12 + 12 * k;
                    corners.add(new Vec3(buf.getFloat(at), buf.getFloat(at + 4), buf.getFloat(at + 8)));
                }
        }
        else
        {
            String[] w = new String(b, StandardCharsets.US_ASCII).trim().split("\\s+");
            for (int i = 0; i + 3 < w.length; i++)
                if (w[i].equals("vertex"))
                    corners.add(new Vec3(Double.parseDouble(w[i + 1]), Double.parseDouble(w[i + 2]), Double.parseDouble(w[i + 3])));
        }
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i + 2 < corners.size(); i += 3)
        {
            int[] tri = new int[3];
            for (int k = 0; k < 3; k++)
            {
                Vec3 c = corners.get(i + k);
                tri[k] = index.computeIfAbsent(c.toString(), key -> {
                    v.add(c);
                    return v.size() - 1;
                });
            }
            faces.add(tri);
        }
    }
}
