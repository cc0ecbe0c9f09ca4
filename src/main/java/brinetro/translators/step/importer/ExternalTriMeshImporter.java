package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.object.ObjectInfo;

import java.io.File;

class ExternalTriMeshImporter
{
	static boolean isEnabled() { return false; }
	static ObjectInfo importStepAsTriangulatedMesh(File f, String name, CoordinateSystem coords) { return null; }
}
