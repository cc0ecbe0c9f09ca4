package brinetro.object;

/**
 * An object defined by a vertex mesh.
 */
public interface Mesh
{
	MeshVertex[] getVertices();
}
