/*
 * Rebuilds a box from a STEP boundary-representation solid by following entity references from the
 * solid to its closed shell and six faces. From each face it reads the first bound, then the edge
 * loop, the oriented edges and the edge curves, ending at vertex coordinates. Any structural
 * mismatch at shell or face level returns null instead of a partial object. Vertex positions
 * collect in a map shared with processVertex, and their bounding box gives the cube's size and
 * center, which are wrapped with the name in an ObjectInfo.
 */
package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles reconstruction of cubical surfaces from STEP files.
 */
public class CubicalSurfaceImporter {
    
    private CubicalSurfaceImporter() {
        // Prevent instantiation - utility class
    }
    
    /**
     * Handle cubical surface shapes by analyzing the face data.
     */
    public static ObjectInfo handleCubicalSurface(STEPEntity manifoldSolidBrepEntity, 
                                                Map<String, STEPEntity> entities, String name) {
        
        // Get the shell (MANIFOLD_SOLID_BREP parameter 1 is typically the shell)
        Object shellRef = manifoldSolidBrepEntity.getParameter(1);
        // References between entities arrive as String ids that key into entities, so a value of
        // any other type means the chain cannot be followed.
        if (!(shellRef instanceof String)) {
            return null;
        }
        
        STEPEntity closedShellEntity = entities.get(shellRef);
        // The null check runs before the type check, so a dangling shell reference also ends in
        // null.
        if (closedShellEntity == null || !"CLOSED_SHELL".equals(closedShellEntity.getType())) {
            return null;
        }
        
        // Get faces from the shell
        Object facesObj = closedShellEntity.getParameter(1);
        if (!(facesObj instanceof List)) {
            return null;
        }
        
        @SuppressWarnings("unchecked")
        List<String> faceRefs = (List<String>) facesObj;
        // Only the face count is checked: any six planar faces pass, and the result is the
        // axis-aligned bounding box of their vertices, whatever angles the faces meet at.
        if (faceRefs.size() != 6) {
            return null; // Not a cube (cuboid has 6 faces)
        }
        
        // Analyze each face to determine bounds
        Map<String, Vec3> vertexPositions = new HashMap<>();
        List<Vec3> faceNormals = new ArrayList<>();
        
        for (String faceRef : faceRefs) {
            STEPEntity advancedFaceEntity = entities.get(faceRef);
            // One unexpected face type rejects the whole solid.
            if (!"ADVANCED_FACE".equals(advancedFaceEntity.getType())) {
                return null;
            }
            
            // Get bounds (should be one face bound)
            Object boundsObj = advancedFaceEntity.getParameter(1);
            if (!(boundsObj instanceof List)) {
                return null;
            }
            
            @SuppressWarnings("unchecked")
            List<String> boundRefs = (List<String>) boundsObj;
            // An empty bound list leaves no outline to take vertices from.
            if (boundRefs.isEmpty()) {
                return null;
            }
            
            // Get surface (should be a plane)
            Object surfaceRef = advancedFaceEntity.getParameter(2);
            if (!(surfaceRef instanceof String)) {
                return null;
            }
            
            STEPEntity planeEntity = entities.get(surfaceRef);
            // Only planar faces are accepted, so any curved surface makes the import return null.
            if (!"PLANE".equals(planeEntity.getType())) {
                return null;
            }
            
            // Extract vertex positions from the face bounds
            STEPEntity faceBoundEntity = entities.get(boundRefs.get(0));
            if (!"FACE_BOUND".equals(faceBoundEntity.getType())) {
                return null;
            }
            
            Object edgeLoopRef = faceBoundEntity.getParameter(1);
            if (!(edgeLoopRef instanceof String)) {
                return null;
            }
            
            STEPEntity edgeLoopEntity = entities.get(edgeLoopRef);
            if (!"EDGE_LOOP".equals(edgeLoopEntity.getType())) {
                return null;
            }
            
            Object edgeListObj = edgeLoopEntity.getParameter(1);
            if (!(edgeListObj instanceof List)) {
                return null;
            }
            
            @SuppressWarnings("unchecked")
            List<String> orientedEdgeRefs = (List<String>) edgeListObj;
            
            // Unlike the face-level checks, unexpected edge entries are skipped with continue, so
            // the loop's other edges still contribute their vertices.
            for (String orientedEdgeRef : orientedEdgeRefs) {
                STEPEntity orientedEdgeEntity = entities.get(orientedEdgeRef);
                if (!"ORIENTED_EDGE".equals(orientedEdgeEntity.getType())) {
                    continue;
                }
                
                // Parameter 3 is read as the reference to the underlying edge curve.
                Object edgeCurveRef = orientedEdgeEntity.getParameter(3);
                if (!(edgeCurveRef instanceof String)) {
                    continue;
                }
                
                STEPEntity edgeCurveEntity = entities.get(edgeCurveRef);
                if (!"EDGE_CURVE".equals(edgeCurveEntity.getType())) {
                    continue;
                }
                
                // Get vertex starting and ending points
                String startVertexRef = (String) edgeCurveEntity.getParameter(1);
                String endVertexRef = (String) edgeCurveEntity.getParameter(2);
                
                processVertex(startVertexRef, entities, vertexPositions);
                processVertex(endVertexRef, entities, vertexPositions);
            }
            
            // Get plane normal for orientation
            Object placementRef = planeEntity.getParameter(1);
                if (placementRef instanceof String) {
                    STEPEntity axis2PlacementEntity = entities.get(placementRef);
                    if ("AXIS2_PLACEMENT_3D".equals(axis2PlacementEntity.getType())) {
                        CoordinateSystem planeCoords = STEPImporterUtils.extractCoordinateSystem(axis2PlacementEntity, entities);
                        faceNormals.add(planeCoords.getZDirection());
                    }
                }
        }
        
        // Calculate bounds
        Vec3 minPoint = new Vec3(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        // The max starts at -Double.MAX_VALUE rather than Double.MIN_VALUE, which is the smallest
        // positive double, so the first point always replaces both bounds.
        Vec3 maxPoint = new Vec3(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        
        // Example: corners spanning (-1,0,2) to (3,2,8) give min (-1,0,2) and max (3,2,8).
        for (Vec3 point : vertexPositions.values()) {
            minPoint.x = Math.min(minPoint.x, point.x);
            minPoint.y = Math.min(minPoint.y, point.y);
            minPoint.z = Math.min(minPoint.z, point.z);
            
            maxPoint.x = Math.max(maxPoint.x, point.x);
            maxPoint.y = Math.max(maxPoint.y, point.y);
            maxPoint.z = Math.max(maxPoint.z, point.z);
        }
        
        // Create cube
        Vec3 dimensions = maxPoint.minus(minPoint);
        
        // Continuing the example, dimensions are (4,2,6) and the center is (-1,0,2) + (2,1,3) =
        // (1,1,5).
        Vec3 center = minPoint.plus(dimensions.times(0.5));
        // The cube is placed at the box's center, with its axes along the world axes.
        // The axis vectors are fixed, so plane orientation never affects placement. For center
        // (1,2,3) the origin is (1,2,3).
        CoordinateSystem coords = new CoordinateSystem(center, new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        coords.setOrigin(center);

        // Dimensions keep world X, Y, Z order, like the center.
        Cube cubeObject = new Cube(dimensions.x, dimensions.y, dimensions.z);
        // The format string expects an int followed by three objects, matching the face count,
        // center, dimensions and origin in that order.
        STEPImportLogger.log("CubicalSurfaceImporter", "faces %d center %s dims %s origin %s", faceRefs.size(), center, dimensions, coords.getOrigin());
        return new ObjectInfo(cubeObject, coords, name);
    }
    
    /**
     * Process a vertex from VERTEX_POINT entity.
     */
    private static void processVertex(String vertexRef, Map<String, STEPEntity> entities, 
                                    Map<String, Vec3> vertexPositions) {
        // The shared map doubles as a visited set, so each vertex reference is resolved at most
        // once.
        if (vertexPositions.containsKey(vertexRef)) {
            return; // Already processed
        }
        
        STEPEntity vertexPointEntity = entities.get(vertexRef);
        // A mismatch here just leaves the vertex out of the bounds without aborting the import.
        if (!"VERTEX_POINT".equals(vertexPointEntity.getType())) {
            return;
        }
        
        Object cartesianPointRef = vertexPointEntity.getParameter(1);
        if (!(cartesianPointRef instanceof String)) {
            return;
        }
        
        STEPEntity cartesianPointEntity = entities.get(cartesianPointRef);
        if (!"CARTESIAN_POINT".equals(cartesianPointEntity.getType())) {
            return;
        }
        
        // Coordinates are stored as a list of strings and are parsed here, not earlier in the
        // chain.
        Object coordsObj = cartesianPointEntity.getParameter(1);
        if (!(coordsObj instanceof List)) {
            return;
        }
        
        @SuppressWarnings("unchecked")
        List<String> coords = (List<String>) coordsObj;
        // Only three-component points are recorded, so a point with two coordinates is ignored.
        // Non-numeric text makes Double.parseDouble throw NumberFormatException, which propagates
        // out of handleCubicalSurface.
        if (coords.size() == 3) {
            Vec3 position = new Vec3(Double.parseDouble(coords.get(0)), Double.parseDouble(coords.get(1)), Double.parseDouble(coords.get(2)));
            vertexPositions.put(vertexRef, position);
        }
    }
    
}
