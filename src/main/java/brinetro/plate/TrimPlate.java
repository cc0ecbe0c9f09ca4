/*
 * Trims flat curve plates where tubes pass through them, replacing the run of outline vertices
 * that crosses a tube with points taken from the tube's cut. trimSelectedObjects gathers the
 * selected Curve objects on a background thread and hands each one to trimArcObjectMulti.
 * trimArcObjectMulti and trimArcObject both intersect every tube mesh edge with the plate's front
 * and back face planes, pick two crossing points on the plate outline, and splice the tube points
 * between them. Each new set of positions is written back after an UndoRecord is stored, and the
 * view is then redrawn. The other static helpers add line curves to the scene, assign named
 * solid-colour textures, normalize a value into a range, format numbers, and subdivide point
 * paths; both trim methods use subdivide to make their guide path denser.
 */
package brinetro.plate;

import brinetro.ADSWindow;
import brinetro.Intersect2;
import brinetro.LayoutModeling;
import brinetro.Scene;
import brinetro.UndoRecord;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.MeshVertex;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.texture.Texture;
import brinetro.texture.UniformMapping;
import brinetro.texture.UniformTexture;
import brinetro.ui.ProgressDialog;

import java.awt.Dimension;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Every member is static apart from the nested MergePointContainer, so no TrimPlate instance is
 * needed and no state is kept between calls.
 */
public class TrimPlate {
  
  /**
   * Returns as soon as the worker thread starts. The actual trimming happens off the caller's
   * thread, and the ProgressDialog is the only link between the two.
   */
  public static void trimSelectedObjects(ADSWindow window){
    final ProgressDialog progressDialog = new ProgressDialog( "Calculating" );
    // The progress value is set to 1 before any work begins and is not changed again here.
    progressDialog.setProgress( 1 );
    
    // The anonymous thread captures window and progressDialog. It reads the scene and the
    // selection itself, so they are read when the thread runs, not when this method is called.
    new Thread(){
      public void run(){
        LayoutModeling layout = new LayoutModeling();
        
        Scene scene = window.getScene();
        int sel[] = window.getSelectedIndices();
        
        // When nothing is selected, the progress dialog is closed first and a modal note is shown.
        // With an empty selection the loops below run zero times.
        if(sel.length < 1) {
          progressDialog.close();
          ImageIcon iconImage = new ImageIcon(  TrimPlate.class.getResource( "/brinetro/Icons/favicon-32x32.png" ) );
          // UIManager.put changes a global Swing default, so every later option pane in the
          // application also gets this minimum size.
          UIManager.put("OptionPane.minimumSize",new Dimension(400,80)); 
          JOptionPane.showMessageDialog( null, "Select one or more mesh objects to trim.", "Note", JOptionPane.INFORMATION_MESSAGE, iconImage );
        }
        
        Vector<Vec3> outputPoints = new Vector<Vec3>();
        Vector<Vec3> magnetPoints = new Vector<Vec3>();
        Vector<ObjectInfo> curveList = new Vector<ObjectInfo>();
        // One map is created per run and passed to each trim call, so every curve in this run sees
        // the same instance.
        HashMap<ObjectInfo, BoundingBox> objectBoundsMap = new HashMap<ObjectInfo, BoundingBox>();
        // Sums the values returned by the trim calls.
        int changes = 0;
        
        Vector<ObjectInfo> sceneObjects = scene.getObjects();
        // The selected indices are positions in scene.getObjects(). Any selected object that is
        // not a Curve is dropped here and never reaches the trim step.
        for( int i=0; i<sel.length; i++){
           ObjectInfo info = sceneObjects.elementAt( sel[i] );
           Object3D obj = info.getObject();
           //Only curves are trimmed.
           if(obj instanceof Curve){
             curveList.addElement( info );
           }
        }
        
        ObjectInfo currInfo = null;
        // isRunning is checked before each curve starts. Once it reports false, no further curves
        // begin, but a curve already being trimmed runs to the end.
        for( int i=0; i<curveList.size() && progressDialog.isRunning(); i++ ){
          currInfo = curveList.elementAt( i );
          changes += TrimPlate.trimArcObjectMulti( window, currInfo, objectBoundsMap, progressDialog );
        }
        // Runs whether every curve was processed or the loop stopped early.
        progressDialog.close();
      }
    }.start();
    
  }
  
 

  //Trims the selected curve object against the closest sheet metal tube within the scene.
  public static int trimArcObject( ADSWindow window, ObjectInfo info, HashMap<ObjectInfo, BoundingBox> objectBoundsMap, ProgressDialog progressDialog ){
    // Trims against a single tube. The plate's three front and back face points are inflated into
    // large triangles, and every tube mesh edge is tested against them. The tube whose hit lies
    // closest to the curve origin is chosen, and only its hits are kept. Two crossing points are
    // then found on the plate outline, and the vertices between them are replaced by tube points
    // picked along a guide path.
    LayoutModeling layout = new LayoutModeling();
    
    Scene scene = window.getScene();
    Object3D obj = info.getObject();
    
    BoundingBox plateBounds = info.getTranslatedBounds();
    // plateCenter comes from the world-space bounds. It is used both to score merge candidates and
    // to aim the guide path away from the tube.
    Vec3 plateCenter = plateBounds.getCenter();
    
    
    //Points whose turn angle exceeds this threshold are removed from the trimmed edge.
    double angleThreshold = 155;
    
    // A point is removed when 180 minus the angle at that point is above angleThreshold. With the
    // value 155, an angle of 20 degrees at a point gives 160 and the point is removed, while 30
    // degrees gives 150 and the point stays.
    boolean debug = true;
    int pointsUpdated = 0;
    int pointsFailed = 0;
    
    if( obj instanceof Curve ){
      Curve curve = (Curve) obj;
      
      CoordinateSystem curveCoords = layout.getCoords( info );
      Vec3 curveCenter = curveCoords.getOrigin();
      
      // worldMat maps curve-local positions into world space. localMat does the reverse, and the
      // points spliced in later need it because the curve stores local positions.
      Mat4 worldMat = curveCoords.duplicate().fromLocal();
      
      //Local mat is used when translating back to local coordinate space to add points into the mesh.
      Mat4 localMat = curveCoords.duplicate().toLocal();
      
      // vertexPositions are still in local space. They become the base list that is edited and
      // written back.
      Vec3 vertexPositions[] = curve.getVertexPositions();
      Vector<Vec3> frontPoints = curve.getFrontBackFaceVertexPositions( true );
      Vector<Vec3> backPoints = curve.getFrontBackFaceVertexPositions( false );
      
      MeshVertex vertices[] = curve.getVertices();
      Vector<Vec3> plateWorldVerts = new Vector<Vec3>();
      Vec3 vert;
      Vector<Vec3> crossPoints = new Vector<Vec3>();
      
      for( int v=0; v<vertices.length; v++){
        vert = new Vec3(vertices[v].r);
        worldMat.transform( vert );
        plateWorldVerts.addElement( vert );
      }
      
      //Make sure that the outer verts are closed around.
      if( vertices.length > 2 ){
        // Adds vertex 0 again at the end so that the last plate edge closes back to the start. For
        // example, 4 vertices give 5 entries and so 4 edges, each edge running from entry k to
        // entry k+1.
        vert = new Vec3(vertices[0].r);
        worldMat.transform( vert );
        plateWorldVerts.addElement( vert );
      }
      
      // These loops transform the Vec3 objects held in the returned vectors without copying them
      // first.
      for( int v=0; v<frontPoints.size(); v++){
        Vec3 p = frontPoints.elementAt(v);
        worldMat.transform( p );
      }
      
      for( int v=0; v<backPoints.size(); v++){
        Vec3 p = backPoints.elementAt(v);
        worldMat.transform( p );
      }
      
      double plateThickness = curve.getPlateMaterialThickness();
      
      Vec3 normal = null;
      
      double arcDiameter = 1.0;
      
      Vector<Vec3> frontIntersecPoints = new Vector<Vec3>();
      Vector<Vec3> backIntersecPoints = new Vector<Vec3>();
      
      // At least three front face points are needed to define the plane. With fewer, normal stays
      // null and the method returns 0 below.
      if( frontPoints.size() > 2 ){
        Vec3 plateFaceA = new Vec3( frontPoints.elementAt(0) );
        Vec3 plateFaceB = new Vec3( frontPoints.elementAt(1) );
        Vec3 plateFaceC = new Vec3( frontPoints.elementAt(2) );
        // The cross product of the two triangle edges is perpendicular to the face. Its length is
        // twice the triangle's area, and only its direction is used later, after normalize.
        normal = plateFaceB.minus( plateFaceA ).cross( plateFaceC.minus( plateFaceA ) );
        
        //Expand the plate plane so that it is much larger than the input object.
        Vec3 centerPoint = new Vec3();
        // The centroid of the three face points is the anchor that the inflation scales around.
        centerPoint.add( plateFaceA );
        centerPoint.add( plateFaceB );
        centerPoint.add( plateFaceC );
        centerPoint.divideBy( 3 );
        
        plateFaceA.subtract( centerPoint );
        plateFaceB.subtract( centerPoint );
        plateFaceC.subtract( centerPoint );
        
        // Each corner is pushed 1000 times farther from the centroid. A corner 0.5 units from the
        // centroid ends up 500 units away, so the test triangle lies in the same plane but reaches
        // far past the real plate.
        double inflationAmount = 1000;
        plateFaceA = plateFaceA.times( inflationAmount );
        plateFaceB = plateFaceB.times( inflationAmount );
        plateFaceC = plateFaceC.times( inflationAmount );
        
        plateFaceA.add( centerPoint );
        plateFaceB.add( centerPoint );
        plateFaceC.add( centerPoint );
        
        // The inflated triangle's axis-aligned bounds are the union of the boxes over A–B and B–C.
        // This box is used to skip tube segments cheaply before any per-edge test.
        BoundingBox plateSectionBounds = new BoundingBox( plateFaceA, plateFaceB );
        BoundingBox plateSectionBounds2 = new BoundingBox( plateFaceB, plateFaceC );
        plateSectionBounds = plateSectionBounds.merge( plateSectionBounds2 );
        
        TriangleMesh tm;
        Vector<ObjectInfo> sceneObjects = scene.getObjects();
        Vec3 intersect;
        ObjectInfo closestIntersectingArcInfo = null;
        // Acts as a starting "infinite" distance, so the first accepted hit always replaces it.
        double closestDistance = 9999999.0;
        
        //Find the tube whose intersection with the plate is closest to the curve origin.
        for( int i=0; i<sceneObjects.size(); i++){
          // Only ArcObjects are treated as tubes. The curve being trimmed is skipped by comparing
          // ids.
          ObjectInfo sceneInfo = sceneObjects.elementAt( i );
          
          if( ( sceneInfo.getObject() instanceof ArcObject ) && sceneInfo.getId() != info.getId() ){
            
            ArcObject arc = (ArcObject) sceneInfo.getObject();
            Vector<ObjectInfo> arcGeometry = arc.getTubeGeometry( sceneInfo );
            for( int j=0; j<arcGeometry.size(); j++){
              ObjectInfo arcSegment = arcGeometry.elementAt( j );
              CoordinateSystem segCoords = layout.getCoords( arcSegment );
              
              Mat4 segWorldMat = segCoords.duplicate().fromLocal();
              
              BoundingBox arcSegmentBounds = arcSegment.getTranslatedBounds();
              
              // Only segments whose world bounds overlap the inflated plate box go on to the edge
              // test.
              if( plateSectionBounds.intersects( arcSegmentBounds ) ){
                //Seek out intersection with triangle mesh.
                tm = null;
                // A segment is used directly when it is already a TriangleMesh. Otherwise it is
                // converted with a 0.05 argument when canConvertToTriangleMesh returns non-zero.
                // Segments that fit neither case are ignored.
                if( arcSegment.getObject() instanceof TriangleMesh ){
                  tm = (TriangleMesh) arcSegment.getObject();
                }else if( arcSegment.getObject().canConvertToTriangleMesh() != 0 ){
                  tm = (TriangleMesh) arcSegment.getObject().convertToTriangleMesh( 0.05 );
                }
                
                if( tm != null ){
                  MeshVertex segmentVerts[] = tm.getVertices();
                  TriangleMesh.Edge edges[] = tm.getEdges();
                  
                  for( int e=0; e<edges.length; e++){
                    TriangleMesh.Edge edge = edges[ e ];
                    // Edge endpoints are copied before the transform so that the mesh's own vertex
                    // positions stay in segment-local space.
                    Vec3 edgeA = new Vec3( segmentVerts[ edge.v1 ].r );
                    Vec3 edgeB = new Vec3( segmentVerts[ edge.v2 ].r );
                    segWorldMat.transform( edgeA );
                    segWorldMat.transform( edgeB );
                    
                    
                    intersect = Intersect2.getIntersection( edgeA, edgeB, plateFaceA, plateFaceB, plateFaceC );
                    
                    // A null result or a point exactly at the world origin both count as no hit,
                    // so a real crossing at the origin would be dropped too.
                    if( intersect != null && !( intersect.x == 0 && intersect.y == 0 && intersect.z == 0 ) ){
                      // Because the comparison is strict, the first tube to reach the smallest
                      // distance keeps it when a later tube ties.
                      double currDist = intersect.distance( curveCenter );
                      if( currDist < closestDistance ){
                        closestIntersectingArcInfo = sceneInfo;
                        closestDistance = currDist;
                      }
                    }
                    
                  }
                }
              }
            }
          }
        }
        
        //Collect the intersection points of the closest tube only.
        if( closestIntersectingArcInfo != null ){
          // Second pass over the chosen tube only. Its hits are collected in the order of segment
          // and then mesh edge, which is not necessarily their order around the cut.
          ObjectInfo sceneInfo = closestIntersectingArcInfo;
          
          if( ( sceneInfo.getObject() instanceof ArcObject ) && sceneInfo.getId() != info.getId() ){
            
            ArcObject arc = (ArcObject) sceneInfo.getObject();
            Vector<ObjectInfo> arcGeometry = arc.getTubeGeometry( sceneInfo );
            for( int j=0; j<arcGeometry.size(); j++){
              ObjectInfo arcSegment = arcGeometry.elementAt( j );
              CoordinateSystem segCoords = layout.getCoords( arcSegment );
              
              Mat4 segWorldMat = segCoords.duplicate().fromLocal();
              
              BoundingBox arcSegmentBounds = arcSegment.getTranslatedBounds();
              
              if( plateSectionBounds.intersects( arcSegmentBounds ) ){
                //Seek out intersection with triangle mesh.
                tm = null;
                if( arcSegment.getObject() instanceof TriangleMesh ){
                  tm = (TriangleMesh) arcSegment.getObject();
                }else if( arcSegment.getObject().canConvertToTriangleMesh() != 0 ){
                  tm = (TriangleMesh) arcSegment.getObject().convertToTriangleMesh( 0.05 );
                }
                
                if( tm != null ){
                  MeshVertex segmentVerts[] = tm.getVertices();
                  TriangleMesh.Edge edges[] = tm.getEdges();
                  
                  for( int e=0; e<edges.length; e++){
                    TriangleMesh.Edge edge = edges[ e ];
                    Vec3 edgeA = new Vec3( segmentVerts[ edge.v1 ].r );
                    Vec3 edgeB = new Vec3( segmentVerts[ edge.v2 ].r );
                    segWorldMat.transform( edgeA );
                    segWorldMat.transform( edgeB );
                    
                    
                    intersect = Intersect2.getIntersection( edgeA, edgeB, plateFaceA, plateFaceB, plateFaceC );
                    
                    if( intersect != null && !( intersect.x == 0 && intersect.y == 0 && intersect.z == 0 ) ){
                      frontIntersecPoints.addElement( intersect );
                      arcDiameter = arc.getTubeDiameter();
                    }
                    
                  }
                }
              }
            }
          }
        }
        
      }
      
      //calculate the intersection points on the back of the plate
      if( frontPoints.size() > 2 ){
        // Same search as for the front face, but using the back face points to build the inflated
        // triangle and filling backIntersecPoints.
        Vec3 plateFaceA = new Vec3( backPoints.elementAt(0) );
        Vec3 plateFaceB = new Vec3( backPoints.elementAt(1) );
        Vec3 plateFaceC = new Vec3( backPoints.elementAt(2) );
        
        //Expand the plate plane so that it is much larger than the input object.
        Vec3 centerPoint = new Vec3();
        centerPoint.add( plateFaceA );
        centerPoint.add( plateFaceB );
        centerPoint.add( plateFaceC );
        centerPoint.divideBy( 3 );
        
        plateFaceA.subtract( centerPoint );
        plateFaceB.subtract( centerPoint );
        plateFaceC.subtract( centerPoint );
        
        double inflationAmount = 1000;
        plateFaceA = plateFaceA.times( inflationAmount );
        plateFaceB = plateFaceB.times( inflationAmount );
        plateFaceC = plateFaceC.times( inflationAmount );
        
        plateFaceA.add( centerPoint );
        plateFaceB.add( centerPoint );
        plateFaceC.add( centerPoint );
        
        BoundingBox plateSectionBounds = new BoundingBox( plateFaceA, plateFaceB );
        BoundingBox plateSectionBounds2 = new BoundingBox( plateFaceB, plateFaceC );
        plateSectionBounds = plateSectionBounds.merge( plateSectionBounds2 );
        
        TriangleMesh tm;
        Vector<ObjectInfo> sceneObjects = scene.getObjects();
        Vec3 intersect;
        ObjectInfo closestIntersectingArcInfo = null;
        double closestDistance = 9999999.0;
        
        //Find the tube whose intersection with the plate is closest to the curve origin.
        for( int i=0; i<sceneObjects.size(); i++){
          ObjectInfo sceneInfo = sceneObjects.elementAt( i );
          
          if( ( sceneInfo.getObject() instanceof ArcObject ) && sceneInfo.getId() != info.getId() ){
            
            ArcObject arc = (ArcObject) sceneInfo.getObject();
            Vector<ObjectInfo> arcGeometry = arc.getTubeGeometry( sceneInfo );
            for( int j=0; j<arcGeometry.size(); j++){
              ObjectInfo arcSegment = arcGeometry.elementAt( j );
              
              CoordinateSystem segCoords = layout.getCoords( arcSegment );
              
              Mat4 segWorldMat = segCoords.duplicate().fromLocal();
              
              BoundingBox arcSegmentBounds = arcSegment.getTranslatedBounds();
              
              if( plateSectionBounds.intersects( arcSegmentBounds ) ){
                //Seek out intersection with triangle mesh.
                tm = null;
                if( arcSegment.getObject() instanceof TriangleMesh ){
                  tm = (TriangleMesh) arcSegment.getObject();
                }else if( arcSegment.getObject().canConvertToTriangleMesh() != 0 ){
                  tm = (TriangleMesh) arcSegment.getObject().convertToTriangleMesh( 0.05 );
                }
                
                if( tm != null ){
                  MeshVertex segmentVerts[] = tm.getVertices();
                  TriangleMesh.Edge edges[] = tm.getEdges();
                  
                  for( int e=0; e<edges.length; e++){
                    TriangleMesh.Edge edge = edges[ e ];
                    Vec3 edgeA = new Vec3( segmentVerts[ edge.v1 ].r );
                    Vec3 edgeB = new Vec3( segmentVerts[ edge.v2 ].r );
                    
                    segWorldMat.transform( edgeA );
                    segWorldMat.transform( edgeB );
                    
                    
                    intersect = Intersect2.getIntersection( edgeA, edgeB, plateFaceA, plateFaceB, plateFaceC );
                    
                    if( intersect != null && !( intersect.x == 0 && intersect.y == 0 && intersect.z == 0 ) ){
                      double currDist = intersect.distance( curveCenter );
                      if( currDist < closestDistance ){
                        closestIntersectingArcInfo = sceneInfo;
                        closestDistance = currDist;
                      }
                    }
                    
                  }
                }
              }
            }
          }
        }
        
        //Collect the intersection points of the closest tube only.
        if( closestIntersectingArcInfo != null ){
          ObjectInfo sceneInfo = closestIntersectingArcInfo;
          
          if( ( sceneInfo.getObject() instanceof ArcObject ) && sceneInfo.getId() != info.getId() ){
            
            ArcObject arc = (ArcObject) sceneInfo.getObject();
            Vector<ObjectInfo> arcGeometry = arc.getTubeGeometry( sceneInfo );
            for( int j=0; j<arcGeometry.size(); j++){
              ObjectInfo arcSegment = arcGeometry.elementAt( j );
              
              CoordinateSystem segCoords = layout.getCoords( arcSegment );
              
              Mat4 segWorldMat = segCoords.duplicate().fromLocal();
              
              BoundingBox arcSegmentBounds = arcSegment.getTranslatedBounds();
              
              if( plateSectionBounds.intersects( arcSegmentBounds ) ){
                //Seek out intersection with triangle mesh.
                tm = null;
                if( arcSegment.getObject() instanceof TriangleMesh ){
                  tm = (TriangleMesh) arcSegment.getObject();
                }else if( arcSegment.getObject().canConvertToTriangleMesh() != 0 ){
                  tm = (TriangleMesh) arcSegment.getObject().convertToTriangleMesh( 0.05 );
                }
                
                if( tm != null ){
                  MeshVertex segmentVerts[] = tm.getVertices();
                  TriangleMesh.Edge edges[] = tm.getEdges();
                  
                  for( int e=0; e<edges.length; e++){
                    TriangleMesh.Edge edge = edges[ e ];
                    Vec3 edgeA = new Vec3( segmentVerts[ edge.v1 ].r );
                    Vec3 edgeB = new Vec3( segmentVerts[ edge.v2 ].r );
                    
                    segWorldMat.transform( edgeA );
                    segWorldMat.transform( edgeB );
                    
                    
                    intersect = Intersect2.getIntersection( edgeA, edgeB, plateFaceA, plateFaceB, plateFaceC );
                    
                    if( intersect != null && !( intersect.x == 0 && intersect.y == 0 && intersect.z == 0 ) ){
                      backIntersecPoints.addElement( intersect );
                      arcDiameter = arc.getTubeDiameter();
                    }
                    
                  }
                }
              }
            }
          }
        }
        
      }
      
      // A null normal means the front face had fewer than three points, so there is no plane to
      // cut with.
      if( normal == null ){
        System.out.println( "Error: Unable to extract intersection.");
        return 0;
      }
      
      //Use the average of the front and back intersection points to determine the tube center.
      
      Vec3 tubeCenter = new Vec3();
      // tubeCenter is the plain mean of all front and back hits. For example, hits at (0,0,0),
      // (2,0,0) and (1,3,0) give (1,1,0). It feeds into both the candidate scores and the guide
      // path.
      for( int e=frontIntersecPoints.size()-1; e >= 0; e--){
        Vec3 p = frontIntersecPoints.elementAt( e );
        tubeCenter.add( p );
      }
      
      for( int e=backIntersecPoints.size()-1; e >= 0; e--){
        Vec3 p = backIntersecPoints.elementAt( e );
        tubeCenter.add( p );
      }
      
      tubeCenter.divideBy( frontIntersecPoints.size() + backIntersecPoints.size() );
      
      // A unit normal scaled by half the thickness. Front hits move by +t/2 along the normal and
      // back hits by −t/2, so the two sets are a full thickness t apart.
      Vec3 shiftFrontVec = new Vec3( normal );
      shiftFrontVec.normalize();
      shiftFrontVec = shiftFrontVec.times( plateThickness/2 );
      
      //Shift the front-side edge points to be on the front surface of the plate.
      for( int e=0; e<frontIntersecPoints.size(); e++){
        Vec3 p = frontIntersecPoints.elementAt( e );
        p.add( shiftFrontVec );
      }
      
      //Shift the back-side edge points to be on the back surface of the plate.
      for( int e=0; e<backIntersecPoints.size(); e++){
        Vec3 p = backIntersecPoints.elementAt( e );
        p.subtract( shiftFrontVec );
      }
      
      for( int e=1; e<frontIntersecPoints.size(); e++){
        Vec3 a = frontIntersecPoints.elementAt( e-1 );
        Vec3 b = frontIntersecPoints.elementAt( e );
      }
      
      for( int e=1; e<backIntersecPoints.size(); e++){
        Vec3 a = backIntersecPoints.elementAt( e-1 );
        Vec3 b = backIntersecPoints.elementAt( e );
      }
      
      //Add all of the back points onto the front points, then we can merge the list into one set of points.
      frontIntersecPoints.addAll( backIntersecPoints );
      
      
      // From here on, frontIntersecPoints holds the front hits followed by the back hits.
      Vector<Vec3> mergePoints = new Vector<Vec3>();
      
      Vector<MergePointContainer> mergePointContainers = new Vector<MergePointContainer>();
      
      //Look at the segments of the original plate mesh and see if they intersect with the trimming tube segments.
      
      for( int i=1; i<plateWorldVerts.size(); i++){
        // Tests every plate edge, including the closing one, against every consecutive pair of
        // collected hits, and keeps the crossings as merge candidates.
        Vec3 plateA = plateWorldVerts.elementAt( i-1 );
        Vec3 plateB = plateWorldVerts.elementAt( i );
        
        BoundingBox plateEdgeBounds = new BoundingBox( plateA, plateB );
        
        for( int j=1; j<frontIntersecPoints.size(); j++){
          Vec3 cutA = frontIntersecPoints.elementAt( j-1 );
          Vec3 cutB = frontIntersecPoints.elementAt( j );
          BoundingBox intersectEdgeBounds = new BoundingBox( cutA, cutB );
          
          // found is whatever Intersect2.closestPoint returns for the plate edge and the hit pair.
          Vec3 found = Intersect2.closestPoint( plateA, plateB, cutA, cutB );
          
          // A candidate is kept only if it lies inside both the plate edge's bounding box and the
          // hit pair's bounding box. This rejects closest points that fall beyond either segment.
          boolean aContains = plateEdgeBounds.contains( found );
          boolean bContains = intersectEdgeBounds.contains( found );
          if( aContains && bContains ){
            mergePoints.addElement( found );
            
            MergePointContainer mpc = new MergePointContainer();
            mpc.point = found;
            // plateSegment k names the edge from plateWorldVerts k to k+1, so it also counts how
            // many outline vertices come before the candidate.
            mpc.plateSegment = i-1;
            
            //Assign a score to each point.
            double tubeDistance = tubeCenter.distance( found );
            // Score = distance to tube center − distance to plate center / 100. A point 5 from the
            // tube and 200 from the plate center scores 5 − 2 = 3. A point 4 from the tube and 50
            // from the plate center scores 4 − 0.5 = 3.5 and ranks higher.
            double plateDistance = plateCenter.distance( found );
            plateDistance = -plateDistance / 100.0;
            
            mpc.score = tubeDistance + plateDistance;
            mergePointContainers.addElement( mpc );
            
          }
        }
      }
      
      MergePointContainer firstMpc = null;
      MergePointContainer secondMpc = null;
      MergePointContainer currMPC;
      
      // The first point is the highest-scoring candidate. Because the comparison is strict, the
      // earliest candidate wins a tie. With no candidates, firstMpc stays null.
      for( int i=0; i<mergePointContainers.size(); i++ ){
        currMPC = mergePointContainers.elementAt(i);
        
        if( firstMpc == null || currMPC.score > firstMpc.score ){
          firstMpc = currMPC;
          
        }
      }
      // The second point is the highest-scoring candidate on a different plate edge from the
      // first. The first branch seeds it, and the second branch upgrades it.
      for( int i=0; i<mergePointContainers.size(); i++ ){
        currMPC = mergePointContainers.elementAt(i);
        if( ( secondMpc == null && currMPC.plateSegment != firstMpc.plateSegment ) ){
          secondMpc = currMPC;
        }
        
        if( secondMpc != null && currMPC.plateSegment != firstMpc.plateSegment ){
          if(  currMPC.score > secondMpc.score ){
            secondMpc = currMPC;
          }
        }
      }
      
      //If no second point on another plate segment was found, choose the point farthest from the first point.
      if( secondMpc == null ){
        // Used only when every candidate sits on the same plate edge as the first point. The
        // search then picks the candidate farthest from the first point.
        double bestDistToFirstPoint = -1;
        double currDist;
        for( int i=0; i<mergePointContainers.size(); i++ ){
          currMPC = mergePointContainers.elementAt(i);
            
            currDist = currMPC.point.distance( firstMpc.point );
            
            if( secondMpc == null ){
              secondMpc = currMPC;
              bestDistToFirstPoint = currDist;
            }else{
              if( currDist > bestDistToFirstPoint ){
                secondMpc = currMPC;
                bestDistToFirstPoint = currDist;
              }
            }
        }
      }
      
      
      // Both ends of the cut are needed. Otherwise the curve is left unchanged and a message is
      // printed.
      if( firstMpc != null && secondMpc != null ){
        
        //It is necessary to make sure that the first point has a lower plateSegment value than the second point.
        
        //If plateSegments match, then compare the distance between the identified tube point and the original plate point.
        //If the first point is farther from the segment start than the second point, then swap them.
        if( firstMpc.plateSegment == secondMpc.plateSegment ){
          // For two points on the same edge, the one nearer that edge's start vertex becomes
          // first, which keeps the two ends in outline order.
          double firstMpcToPlateIndexDist = firstMpc.point.distance( plateWorldVerts.elementAt( firstMpc.plateSegment ) );
          double secondMpcToPlateIndexDist = secondMpc.point.distance( plateWorldVerts.elementAt( firstMpc.plateSegment ) );
          
          if( firstMpcToPlateIndexDist > secondMpcToPlateIndexDist ){
            MergePointContainer tempMpc = new MergePointContainer();
            tempMpc.point = firstMpc.point;
            tempMpc.plateSegment = firstMpc.plateSegment;
            tempMpc.score = firstMpc.score;
            firstMpc = secondMpc;
            secondMpc = tempMpc;
          }
        }
        
        // Makes sure firstMpc.plateSegment ≤ secondMpc.plateSegment, which the removal and
        // insertion indices below depend on.
        if( firstMpc.plateSegment > secondMpc.plateSegment ){
          MergePointContainer tempMpc = new MergePointContainer();
          tempMpc.point = firstMpc.point;
          tempMpc.plateSegment = firstMpc.plateSegment;
          tempMpc.score = firstMpc.score;
          firstMpc = secondMpc;
          secondMpc = tempMpc;
        }
        
        // Each far point is an end point pushed 20 times its offset further out. With first =
        // (0,0,0) and second = (1,0,0), farRight = (−20,0,0) and farLeft = (21,0,0).
        double expandFactor = 20;
        Vec3 farRight = new Vec3( firstMpc.point );
        farRight.subtract( secondMpc.point );
        farRight = farRight.times( expandFactor );
        farRight.add( firstMpc.point );
        
        Vec3 farLeft = new Vec3( secondMpc.point );
        farLeft.subtract( firstMpc.point );
        farLeft = farLeft.times( expandFactor );
        farLeft.add( secondMpc.point );
        
        // farNorth lies well beyond the plate center on the side away from the tube, and farSouth
        // lies well beyond the tube center on the side away from the plate.
        Vec3 farNorth = new Vec3( plateCenter );
        farNorth.subtract( tubeCenter );
        farNorth = farNorth.times( expandFactor );
        farNorth.add( plateCenter );
        
        Vec3 farSouth = new Vec3( tubeCenter );
        farSouth.subtract( plateCenter );
        farSouth = farSouth.times( expandFactor );
        farSouth.add( tubeCenter );
        
        // farFirstPoint and farSecondPoint push each cut end outward, away from tubeCenter.
        Vec3 farFirstPoint = new Vec3( firstMpc.point );
        farFirstPoint.subtract( tubeCenter );
        farFirstPoint = farFirstPoint.times( expandFactor );
        farFirstPoint.add( firstMpc.point );
        
        Vec3 farSecondPoint = new Vec3( secondMpc.point );
        farSecondPoint.subtract( tubeCenter );
        farSecondPoint = farSecondPoint.times( expandFactor );
        farSecondPoint.add( secondMpc.point );
        
        // rightTopMarker and leftTopMarker are formed by adding two position vectors together.
        Vec3 rightBottomMarker = new Vec3( farRight );
        rightBottomMarker.add( farSouth );
        
        Vec3 rightTopMarker = new Vec3( farRight );
        rightTopMarker.add( farNorth );
        
        Vec3 leftTopMarker = new Vec3( farLeft );
        leftTopMarker.add( farNorth );
        
        Vec3 leftBottomMarker = new Vec3( farLeft );
        leftBottomMarker.add( farSouth );
        
        double plateHeight = farNorth.distance( farSouth );
        double plateWidth = farRight.distance( farLeft );
        
        Vector<Vec3> magnetPath = new Vector<Vec3>();
        
        // The guide path runs from outside the first end, across the two top markers, to outside
        // the second end. This sets the order in which tube hits are picked.
        magnetPath.addElement( farFirstPoint );
        magnetPath.addElement( rightTopMarker );
        magnetPath.addElement( leftTopMarker );
        magnetPath.addElement( farSecondPoint );
        
        // Each subdivide turns n points into 2n − 1 points, so the 4 starting points become 7, 13,
        // 25, 49 and finally 97.
        for( int i=0; i<5; i++){
          magnetPath = subdivide( magnetPath );
        }
        
        //Walk along the magnet path and collect the intersection point closest to each path point.
        
        Vector<Vec3> usedPoints = new Vector<Vec3>();
        // In this method only usedPoints is filled by the loop below.
        Vec3 currPoint = firstMpc.point;
        Vec3 bestPoint = null;
        int bestPointI = -1;
        double bestPointProximity = -1;
        
        double bestNavScore = -1;
        double bestNorth = 0;
        
        // For each guide point, takes the nearest hit and appends it the first time it is seen.
        // The order of usedPoints therefore follows the guide path rather than the order in which
        // hits were collected.
        for( int i=0; i<magnetPath.size(); i++){
          Vec3 currMagnetPoint = magnetPath.elementAt( i );
          
          // Any hit 999 or more units from a guide point cannot be picked for that guide point.
          double closestIntersectPointDistance = 999;
          Vec3 closestIntersectPoint = null;
          for( int j=0; j<frontIntersecPoints.size(); j++){
            Vec3 currIntersectPoint = frontIntersecPoints.elementAt( j );
            double currDist = currIntersectPoint.distance( currMagnetPoint );
            if( currDist < closestIntersectPointDistance ){
              closestIntersectPointDistance = currDist;
              closestIntersectPoint = currIntersectPoint;
            }
          }
          
          if( closestIntersectPoint != null ){
            // Duplicates are detected with Vector.contains, so Vec3.equals decides whether a hit
            // counts as already used.
            if( usedPoints.contains( closestIntersectPoint ) == false ){
              usedPoints.addElement( closestIntersectPoint );
            }
          }
          
        }
        
        //If there are no points in the output Vector, don't do it.
        if( usedPoints.size() == 0 ){
          // With no tube points to splice in, the curve is left unchanged.
          return 0;
        }
        
        
        // Both ends are converted back into curve-local space, to match vertexPositions.
        Vec3 localFirstPoint = new Vec3( firstMpc.point );
        Vec3 localSecondPoint = new Vec3( secondMpc.point );
        localMat.transform( localFirstPoint );
        localMat.transform( localSecondPoint );
        
        // If either end has a NaN coordinate after the transform, the trim is abandoned before
        // anything is modified.
        if( Double.isNaN( localFirstPoint.x ) || Double.isNaN( localFirstPoint.y ) || Double.isNaN( localFirstPoint.z ) ||
            Double.isNaN( localSecondPoint.x ) || Double.isNaN( localSecondPoint.y ) || Double.isNaN( localSecondPoint.z ) ){
          System.out.println( "Error, Unable to trim curve plate to tube. ");
          return 0;
        }
        
        // Builds a new list from the local positions, and this list becomes the curve's new
        // outline.
        Vector<Vec3> updatedPlatePoints = new Vector<Vec3>();
        
        Vec3 insertPoint;
        for( int i=0; i<vertexPositions.length; i++ ){
          updatedPlatePoints.addElement( vertexPositions[i] );
        }
        
        //Clear out the points between the first and second point.
        int gap = Math.abs( secondMpc.plateSegment - firstMpc.plateSegment );
        // Removes gap elements at index first+1. With first = 2 and second = 5, the vertices
        // originally at 3, 4 and 5 are removed, so vertex 2 is kept and is followed by what was
        // vertex 6.
        for( int r=0; r < gap; r++){
          // Each removal shifts the rest left, so the next point to clear is at the same index.
          updatedPlatePoints.removeElementAt( firstMpc.plateSegment+1 );
        }
        
        //Now insert the localFirstPoint and the localSecondPoint.
        updatedPlatePoints.insertElementAt( localSecondPoint, firstMpc.plateSegment+1 );
        // Both inserts use the same index, and the second pushes the first along. The result is
        // vertex first, localFirst, localSecond, then the rest of the list.
        updatedPlatePoints.insertElementAt( localFirstPoint, firstMpc.plateSegment+1 );
        
        //Insert all of the output points between the first and last point.
        for( int i=0; i<usedPoints.size(); i++ ){
          insertPoint = new Vec3( usedPoints.elementAt(i) );
          localMat.transform( insertPoint );
          // Tube points go in at first+2+i, which is after localFirst and before localSecond, in
          // usedPoints order.
          int index = firstMpc.plateSegment + 2 + i;
          updatedPlatePoints.insertElementAt( insertPoint, index );
        }
        
        double angle;
        Vec3 a, b, c;
        
        //Now prune the points that form too sharp a spike.
        int clipStart = firstMpc.plateSegment;
        // The window starts at the vertex before the splice. It is shortened by one after each
        // removal, so it keeps ending at the same element.
        int clipEnd = secondMpc.plateSegment + usedPoints.size() + 2;
        
        boolean done = false;
        while( done == false ){
          int delCount = 0;
          
          // Looks at each triple a, b, c in the window. Removing b shifts the list, so the next
          // iteration checks the new triple at i+1.
          for( int i=clipStart; i<updatedPlatePoints.size()-2 && i < clipEnd; i++){
            a = updatedPlatePoints.elementAt(i);
            b = updatedPlatePoints.elementAt(i+1);
            c = updatedPlatePoints.elementAt(i+2);
            
            //Calculate the angle ABC ( between A and C, where B is the center point ).
            angle = Vec3.getAngle( a, b, c );
            // Turns the angle at B into a turn amount: 180 for a point folded back on itself and 0
            // for a straight run.
            angle = 180 - angle;
            
            if( angle > angleThreshold ){
              updatedPlatePoints.removeElementAt(i+1);
              clipEnd--;
              
              //If the point is eliminated, then it is necessary to test again because the points have changed.
              delCount++;
            }
          
          }
          
          // Passes repeat until one pass removes nothing. Every removal shortens the list, so the
          // loop always ends.
          if( delCount == 0 ){
            done = true;
          }
        }
        
        // The UndoRecord is built from the positions as they are before the edit, so it has to be
        // created before setVertexPositions.
        UndoRecord undo = new UndoRecord( window, false, UndoRecord.SET_CURVE_POSITIONS, new Object[]{ curve, curve.getVertexPositions() } );
          
        window.setUndoRecord( undo );
        curve.setVertexPositions( updatedPlatePoints );
        
        // Cached meshes are cleared so that the changed outline is rebuilt when the view is
        // redrawn.
        info.clearCachedMeshes();
        
        window.updateImage();
      }else{
        // Printed when no merge candidate was found at all, or when one end could not be chosen.
        System.out.println( "TrimPlate: Merge points not found. First "+firstMpc+" secondMpc: "+secondMpc  );
      }
      
    }
    
    
    // Each return in this method yields 0, whether or not the curve was changed.
    return 0;
  }
  
  
  //Trims the selected curve object against every sheet metal tube within the scene that intersects it.
  public static int trimArcObjectMulti( ADSWindow window, ObjectInfo info, HashMap<ObjectInfo, BoundingBox> objectBoundsMap, ProgressDialog progressDialog ){
    // Trims against every tube that crosses the plate. Hits are grouped per tube in two maps, one
    // for the front face and one for the back face. The tubes are then handled one after another,
    // and each trim reads the outline left by the previous one. plateCenter, normal, worldMat and
    // localMat are computed once and reused for every tube.
    LayoutModeling layout = new LayoutModeling();
    
    Scene scene = window.getScene();
    Object3D obj = info.getObject();
    
    // plateCenter is taken before any trim, so later tubes are still scored against the original
    // plate bounds.
    BoundingBox plateBounds = info.getTranslatedBounds();
    Vec3 plateCenter = plateBounds.getCenter();
    
    
    //Points whose turn angle exceeds this threshold are removed from the trimmed edge.
    double angleThreshold = 155;
    
    // angleThreshold behaves as in trimArcObject: a point is removed when 180 minus its angle is
    // above 155.
    boolean debug = true;
    int pointsUpdated = 0;
    int pointsFailed = 0;
    
    if( obj instanceof Curve ){
      Curve curve = (Curve) obj;
      
      CoordinateSystem curveCoords = layout.getCoords( info );
      Vec3 curveCenter = curveCoords.getOrigin();
      
      Mat4 worldMat = curveCoords.duplicate().fromLocal();
      
      //Local mat is used when translating back to local coordinate space to add points into the mesh.
      Mat4 localMat = curveCoords.duplicate().toLocal();
      
      Vec3 vertexPositions[] = curve.getVertexPositions();
      Vector<Vec3> frontPoints = curve.getFrontBackFaceVertexPositions( true );
      Vector<Vec3> backPoints = curve.getFrontBackFaceVertexPositions( false );
      
      MeshVertex vertices[] = curve.getVertices();
      Vector<Vec3> plateWorldVerts = new Vector<Vec3>();
      Vec3 vert;
      Vector<Vec3> crossPoints = new Vector<Vec3>();
      
      // The map keys are the whole tube objects, not individual segments, so hits from all
      // segments of one tube go into one list.
      HashMap<ObjectInfo, Vector<Vec3>> frontIntersectObjectPoints = new HashMap<ObjectInfo, Vector<Vec3>>();
      HashMap<ObjectInfo, Vector<Vec3>> backIntersectObjectPoints = new HashMap<ObjectInfo, Vector<Vec3>>();
      Vector<Vec3> allIntersecPoints = new Vector<Vec3>();
      
      Vector<Vec3> frontIntersecPoints = new Vector<Vec3>();
      Vector<Vec3> backIntersecPoints = new Vector<Vec3>();
      
      for( int v=0; v<vertices.length; v++){
        vert = new Vec3(vertices[v].r);
        worldMat.transform( vert );
        plateWorldVerts.addElement( vert );
      }
      
      // Each point is copied, transformed, and stored back into the vector. After this, the
      // vectors hold world positions, and the Vec3 objects first returned by the curve are left
      // untouched.
      for( int v=0; v<frontPoints.size(); v++){
        Vec3 p = new Vec3( frontPoints.elementAt(v) );
        worldMat.transform( p );
        frontPoints.setElementAt( p, v );
      }
      
      for( int v=0; v<backPoints.size(); v++){
        Vec3 p = new Vec3( backPoints.elementAt(v) );
        worldMat.transform( p );
        backPoints.setElementAt( p, v );
      }
      
      double plateThickness = curve.getPlateMaterialThickness();
      
      Vec3 normal = null;
      
      double arcDiameter = 1.0;
      
      
      // The plane inflation and bounds culling here match trimArcObject. The difference is that
      // every tube's hits are kept, not only those of the nearest tube.
      if( frontPoints.size() > 2 ){
        Vec3 plateFaceA = new Vec3( frontPoints.elementAt(0) );
        Vec3 plateFaceB = new Vec3( frontPoints.elementAt(1) );
        Vec3 plateFaceC = new Vec3( frontPoints.elementAt(2) );
        normal = plateFaceB.minus( plateFaceA ).cross( plateFaceC.minus( plateFaceA ) );
        
        //Expand the plate plane so that it is much larger than the input object.
        Vec3 centerPoint = new Vec3();
        centerPoint.add( plateFaceA );
        centerPoint.add( plateFaceB );
        centerPoint.add( plateFaceC );
        centerPoint.divideBy( 3 );
        
        plateFaceA.subtract( centerPoint );
        plateFaceB.subtract( centerPoint );
        plateFaceC.subtract( centerPoint );
        
        double inflationAmount = 1000;
        plateFaceA = plateFaceA.times( inflationAmount );
        plateFaceB = plateFaceB.times( inflationAmount );
        plateFaceC = plateFaceC.times( inflationAmount );
        
        plateFaceA.add( centerPoint );
        plateFaceB.add( centerPoint );
        plateFaceC.add( centerPoint );
        
        BoundingBox plateSectionBounds = new BoundingBox( plateFaceA, plateFaceB );
        BoundingBox plateSectionBounds2 = new BoundingBox( plateFaceB, plateFaceC );
        plateSectionBounds = plateSectionBounds.merge( plateSectionBounds2 );
        
        TriangleMesh tm;
        Vector<ObjectInfo> sceneObjects = scene.getObjects();
        Vec3 intersect;
        
        Vector<Vec3> collisionPoints;
        
        for( int i=0; i<sceneObjects.size(); i++){
          ObjectInfo sceneInfo = sceneObjects.elementAt( i );
          
          // Tubes are recognised as ArcObjects, and the curve itself is excluded by id.
          if( ( sceneInfo.getObject() instanceof ArcObject ) && sceneInfo.getId() != info.getId() ){
            
            ArcObject arc = (ArcObject) sceneInfo.getObject();
            Vector<ObjectInfo> arcGeometry = arc.getTubeGeometry( sceneInfo );
            for( int j=0; j<arcGeometry.size(); j++){
              ObjectInfo arcSegment = arcGeometry.elementAt( j );
              CoordinateSystem segCoords = layout.getCoords( arcSegment );
              
              Mat4 segWorldMat = segCoords.duplicate().fromLocal();
              
              BoundingBox arcSegmentBounds = arcSegment.getTranslatedBounds();
              
              // Only segments whose bounds overlap the inflated plate box are tested edge by edge.
              if( plateSectionBounds.intersects( arcSegmentBounds ) ){
                //Seek out intersection with triangle mesh.
                tm = null;
                if( arcSegment.getObject() instanceof TriangleMesh ){
                  tm = (TriangleMesh) arcSegment.getObject();
                }else if( arcSegment.getObject().canConvertToTriangleMesh() != 0 ){
                  tm = (TriangleMesh) arcSegment.getObject().convertToTriangleMesh( 0.05 );
                }
                
                if( tm != null ){
                  MeshVertex segmentVerts[] = tm.getVertices();
                  TriangleMesh.Edge edges[] = tm.getEdges();
                  
                  for( int e=0; e<edges.length; e++){
                    TriangleMesh.Edge edge = edges[ e ];
                    Vec3 edgeA = new Vec3( segmentVerts[ edge.v1 ].r );
                    Vec3 edgeB = new Vec3( segmentVerts[ edge.v2 ].r );
                    segWorldMat.transform( edgeA );
                    segWorldMat.transform( edgeB );
                    
                    intersect = Intersect2.getIntersection( edgeA, edgeB, plateFaceA, plateFaceB, plateFaceC );
                    
                    // As before, a null result or a hit at the exact origin is skipped.
                    if( intersect != null && !( intersect.x == 0 && intersect.y == 0 && intersect.z == 0 ) ){
                      // Fetches the tube's list, creating it on first use. The list is put back
                      // into the map each time, which is harmless once it is already there.
                      collisionPoints = frontIntersectObjectPoints.get( sceneInfo );
                      if( collisionPoints == null ){
                        collisionPoints = new Vector<Vec3>();
                      }
                      collisionPoints.addElement( intersect );
                      frontIntersectObjectPoints.put( sceneInfo, collisionPoints );
                    }
                    
                  }
                }
              }
            }
          }
          
        }
        
      }
      
      //calculate the intersection points on the back of the plate
      if( frontPoints.size() > 2 ){
        // Builds the inflated back-face triangle from backPoints and fills
        // backIntersectObjectPoints the same way.
        Vec3 plateFaceA = new Vec3( backPoints.elementAt(0) );
        Vec3 plateFaceB = new Vec3( backPoints.elementAt(1) );
        Vec3 plateFaceC = new Vec3( backPoints.elementAt(2) );
        
        //Expand the plate plane so that it is much larger than the input object.
        Vec3 centerPoint = new Vec3();
        centerPoint.add( plateFaceA );
        centerPoint.add( plateFaceB );
        centerPoint.add( plateFaceC );
        centerPoint.divideBy( 3 );
        
        plateFaceA.subtract( centerPoint );
        plateFaceB.subtract( centerPoint );
        plateFaceC.subtract( centerPoint );
        
        double inflationAmount = 1000;
        plateFaceA = plateFaceA.times( inflationAmount );
        plateFaceB = plateFaceB.times( inflationAmount );
        plateFaceC = plateFaceC.times( inflationAmount );
        
        plateFaceA.add( centerPoint );
        plateFaceB.add( centerPoint );
        plateFaceC.add( centerPoint );
        
        BoundingBox plateSectionBounds = new BoundingBox( plateFaceA, plateFaceB );
        BoundingBox plateSectionBounds2 = new BoundingBox( plateFaceB, plateFaceC );
        plateSectionBounds = plateSectionBounds.merge( plateSectionBounds2 );
        
        TriangleMesh tm;
        Vector<ObjectInfo> sceneObjects = scene.getObjects();
        Vec3 intersect;
        Vector<Vec3> collisionPoints;
        
        for( int i=0; i<sceneObjects.size(); i++){
          ObjectInfo sceneInfo = sceneObjects.elementAt( i );
          
          if( ( sceneInfo.getObject() instanceof ArcObject ) && sceneInfo.getId() != info.getId() ){
            
            ArcObject arc = (ArcObject) sceneInfo.getObject();
            Vector<ObjectInfo> arcGeometry = arc.getTubeGeometry( sceneInfo );
            for( int j=0; j<arcGeometry.size(); j++){
              ObjectInfo arcSegment = arcGeometry.elementAt( j );
              
              CoordinateSystem segCoords = layout.getCoords( arcSegment );
              
              Mat4 segWorldMat = segCoords.duplicate().fromLocal();
              
              BoundingBox arcSegmentBounds = arcSegment.getTranslatedBounds();
              
              if( plateSectionBounds.intersects( arcSegmentBounds ) ){
                //Seek out intersection with triangle mesh.
                tm = null;
                if( arcSegment.getObject() instanceof TriangleMesh ){
                  tm = (TriangleMesh) arcSegment.getObject();
                }else if( arcSegment.getObject().canConvertToTriangleMesh() != 0 ){
                  tm = (TriangleMesh) arcSegment.getObject().convertToTriangleMesh( 0.05 );
                }
                
                if( tm != null ){
                  MeshVertex segmentVerts[] = tm.getVertices();
                  TriangleMesh.Edge edges[] = tm.getEdges();
                  
                  for( int e=0; e<edges.length; e++){
                    TriangleMesh.Edge edge = edges[ e ];
                    Vec3 edgeA = new Vec3( segmentVerts[ edge.v1 ].r );
                    Vec3 edgeB = new Vec3( segmentVerts[ edge.v2 ].r );
                    
                    segWorldMat.transform( edgeA );
                    segWorldMat.transform( edgeB );
                    
                    intersect = Intersect2.getIntersection( edgeA, edgeB, plateFaceA, plateFaceB, plateFaceC );
                    
                    if( intersect != null && !( intersect.x == 0 && intersect.y == 0 && intersect.z == 0 ) ){
                      collisionPoints = backIntersectObjectPoints.get( sceneInfo );
                      if( collisionPoints == null ){
                        collisionPoints = new Vector<Vec3>();
                      }
                      collisionPoints.addElement( intersect );
                      backIntersectObjectPoints.put( sceneInfo, collisionPoints );
                      
                      if( sceneInfo.getName().equals( "CH_C_L_999_150OD_095Arc 3" ) ){
                      }
                    }else{
                      if( intersect != null ){
                        if( edgeA.x > 50 ){
                        }
                        Intersect2.intersects( edgeA, edgeB, plateFaceA, plateFaceB, plateFaceC );
                      }
                    }
                    
                  }
                }
              }
            }
          }
        }
        
      }
      
      // The printed sizes are numbers of tubes hit on each face, not numbers of hit points.
      System.out.println( "frontIntersectObjectPoints: "+frontIntersectObjectPoints.size()+"   back: "+backIntersectObjectPoints.size() );
      
      // Execution goes on after this message. With both maps empty, the per-tube loop below has
      // nothing to process.
      if( frontIntersectObjectPoints.size() == 0 && backIntersectObjectPoints.size() == 0 ){
        System.out.println( "Error: Unable to find any intersections.");
      }
      
      // A null normal means the front face had fewer than three points, so nothing can be trimmed.
      if( normal == null ){
        System.out.println( "Error: Unable to extract intersection.");
        return 0;
      }
      
      // Combines the keys of both maps so that a tube hit on only one face is still trimmed.
      Vector<ObjectInfo> intersectingObjects = new Vector<ObjectInfo>();
      ObjectInfo currInfo;
      Vec3 p;
      
      //Compile the list of objects that collide.
      for( Map.Entry<ObjectInfo, Vector<Vec3>> entry : frontIntersectObjectPoints.entrySet() ) {
        // HashMap iteration order is unspecified, so the order in which tubes are trimmed is not
        // tied to their order in the scene.
        currInfo = entry.getKey();
        Vector<Vec3> collisionPoints = entry.getValue();
        if( intersectingObjects.contains( currInfo ) == false ){
          intersectingObjects.addElement( currInfo );
        }
      }
      
      for( Map.Entry<ObjectInfo, Vector<Vec3>> entry : backIntersectObjectPoints.entrySet() ) {
        currInfo = entry.getKey();
        Vector<Vec3> collisionPoints = entry.getValue();
        if( intersectingObjects.contains( currInfo ) == false ){
          intersectingObjects.addElement( currInfo );
        }
      }
      
      // Each tube gets one full trim pass, and each pass can change the curve that the next pass
      // reads.
      for( int o=0; o<intersectingObjects.size(); o++){
        currInfo = intersectingObjects.elementAt( o );
        
        // These are the map's own lists, so the in-place shifts below also change the map entries.
        frontIntersecPoints = frontIntersectObjectPoints.get( currInfo );
        backIntersecPoints = backIntersectObjectPoints.get( currInfo );
        
        // A tube hit on only one face gets an empty list for the other, which keeps the loops
        // below valid.
        if( frontIntersecPoints == null ){
          frontIntersecPoints = new Vector<Vec3>();
        }
        if( backIntersecPoints == null ){
          backIntersecPoints = new Vector<Vec3>();
        }
        
        //Refresh the plate vertices since the shape changes after every trim session.
        vertexPositions = curve.getVertexPositions();
        
        // The world-space outline is rebuilt from the curve's current vertices, with vertex 0
        // added again at the end to close the last edge.
        plateWorldVerts.clear();
        vertices = curve.getVertices();
        for( int v=0; v<vertices.length; v++){
          vert = new Vec3(vertices[v].r);
          worldMat.transform( vert );
          plateWorldVerts.addElement( vert );
        }
        
        //Make sure that the outer verts are closed around.
        if( vertices.length > 2 ){
          vert = new Vec3(vertices[0].r);
          worldMat.transform( vert );
          plateWorldVerts.addElement( vert );
        }
        
        //Use the average of the front and back intersection points to determine the tube center.
        Vec3 tubeCenter = new Vec3();
        // Every listed tube has at least one hit on some face, so the divisor below is never zero
        // here.
        for( int e=frontIntersecPoints.size()-1; e >= 0; e--){
          p = frontIntersecPoints.elementAt( e );
          tubeCenter.add( p );
        }
        
        for( int e=backIntersecPoints.size()-1; e >= 0; e--){
          p = backIntersecPoints.elementAt( e );
          tubeCenter.add( p );
        }
        
        tubeCenter.divideBy( frontIntersecPoints.size() + backIntersecPoints.size() );
        
        // shiftFrontVec is −t/2 along the normal and shiftFrontVec2 is +t/2, the two candidate
        // offsets for the front hits.
        Vec3 shiftFrontVec = new Vec3( normal );
        shiftFrontVec.normalize();
        shiftFrontVec = shiftFrontVec.times( -(plateThickness/2) );
        
        Vec3 shiftFrontVec2 = new Vec3( normal );
        shiftFrontVec2.normalize();
        shiftFrontVec2 = shiftFrontVec2.times( plateThickness/2 );
        
        boolean flipDirection = false;
        // The direction is tested only with the first front hit. A tube hit only on the back keeps
        // flipDirection false.
        if( frontIntersecPoints.size() > 0 ){
          Vec3 firstFrontPoint = new Vec3( frontIntersecPoints.elementAt(0) );
          Vec3 firstFrontPoint2 = new Vec3( frontIntersecPoints.elementAt(0) );
          firstFrontPoint.add( shiftFrontVec );
          firstFrontPoint2.add( shiftFrontVec2 );
          
          //Project the shifted point onto the plate and compare the distances of both shifted versions to decide the shift direction.
          Vec3 planePoint = Intersect2.closestPointToPolygon(
              plateWorldVerts.elementAt(0),
              plateWorldVerts.elementAt(1),
              plateWorldVerts.elementAt(2),
              firstFrontPoint
          );
          
          // planePoint is the point that Intersect2.closestPointToPolygon returns for the first
          // three outline vertices and the −t/2-shifted hit. Both shifted copies are measured
          // against that same point.
          double aDist = firstFrontPoint.distance( planePoint );
          double bDist = firstFrontPoint2.distance( planePoint );
          // Flipping means the front hits get the +t/2 offset, which is the copy that landed
          // nearer planePoint. The back hits always move the opposite way from the front hits.
          if( aDist > bDist ){
            flipDirection = true;
          }else{
            flipDirection = false;
          }
        }
        
        //Shift the front-side edge points to be on the front surface of the plate.
        for( int e=0; e<frontIntersecPoints.size(); e++){
          // Vec3.subtract and add change p in place, so setElementAt stores the same object again.
          p = frontIntersecPoints.elementAt( e );
          if( flipDirection ){
            p.subtract( shiftFrontVec );
          }else{
            p.add( shiftFrontVec );
          }
          frontIntersecPoints.setElementAt( p , e);
        }
        
        //Shift the back-side edge points to be on the back surface of the plate.
        for( int e=0; e<backIntersecPoints.size(); e++){
          p = backIntersecPoints.elementAt( e );
          if( flipDirection ){
            p.add( shiftFrontVec );
          }else{
            p.subtract( shiftFrontVec );
          }
          backIntersecPoints.setElementAt( p , e);
        }
      
        //Merge the front and back points into one set of points.
        allIntersecPoints.clear();
        // allIntersecPoints is cleared and reused for each tube. Front hits come first, then back
        // hits.
        allIntersecPoints.addAll( frontIntersecPoints );
        allIntersecPoints.addAll( backIntersecPoints );
        
        Vector<Vec3> mergePoints = new Vector<Vec3>();
        Vector<MergePointContainer> mergePointContainers = new Vector<MergePointContainer>();
        
        //Look at the segments of the original plate mesh and see if they intersect with the trimming tube segments.
        
        for( int i=1; i<plateWorldVerts.size(); i++){
          Vec3 plateA = plateWorldVerts.elementAt( i-1 );
          Vec3 plateB = plateWorldVerts.elementAt( i );
          
          // Each plate edge's box is tested against every consecutive pair in allIntersecPoints,
          // including the pair formed by the last front hit and the first back hit.
          BoundingBox plateEdgeBounds = new BoundingBox( plateA, plateB );
          
          Vec3 cutA, cutB;
          BoundingBox intersectEdgeBounds;
          
          for( int j=1; j<allIntersecPoints.size(); j++){
            cutA = allIntersecPoints.elementAt( j-1 );
            cutB = allIntersecPoints.elementAt( j );
            intersectEdgeBounds = new BoundingBox( cutA, cutB );
            
            // The pair's box is grown by half the pair's length on every side. For a pair 2 units
            // apart it grows by 1, so crossings just past the ends of a short pair still count.
            double expand = cutA.distance( cutB  ) * 0.5;
            intersectEdgeBounds.outset( expand );
            
            // The closest point between the plate edge and the hit pair is kept only if it lies
            // inside both boxes.
            Vec3 found = Intersect2.closestPoint( plateA, plateB, cutA, cutB );
            
            boolean aContains = plateEdgeBounds.contains( found );
            boolean bContains = intersectEdgeBounds.contains( found );
            
            if( aContains && bContains ){
              mergePoints.addElement( found );
              
              MergePointContainer mpc = new MergePointContainer();
              mpc.point = found;
              // plateSegment k refers to the edge from plateWorldVerts k to k+1 of the current
              // outline.
              mpc.plateSegment = i-1;
              
              //Assign a score to each point.
              double tubeDistance = tubeCenter.distance( found );
              double plateDistance = plateCenter.distance( found );
              plateDistance = -plateDistance / 100.0;
              
              // Uses the same score as trimArcObject: distance from tubeCenter minus one hundredth
              // of the distance from plateCenter.
              mpc.score = (tubeDistance + plateDistance);
              mergePointContainers.addElement( mpc );
              
            }
          }
        }
        
        
        MergePointContainer firstMpc = null;
        MergePointContainer secondMpc = null;
        MergePointContainer currMPC;
        double bestDistToFirstPoint;
        
        // The highest score becomes the first end, and the earliest candidate wins a tie.
        for( int i=0; i<mergePointContainers.size(); i++ ){
          currMPC = mergePointContainers.elementAt(i);
          
          if( firstMpc == null || currMPC.score > firstMpc.score ){
            firstMpc = currMPC;
            
          }
        }
        // The second end is the best-scoring candidate on any other plate edge.
        for( int i=0; i<mergePointContainers.size(); i++ ){
          currMPC = mergePointContainers.elementAt(i);
          if( ( secondMpc == null && currMPC.plateSegment != firstMpc.plateSegment ) ){
            secondMpc = currMPC;
          }
          
          if( secondMpc != null && currMPC.plateSegment != firstMpc.plateSegment ){
            if(  currMPC.score > secondMpc.score ){
              secondMpc = currMPC;
            }
          }
        }
        
        //If no second point on another plate segment was found, choose the point farthest from the first point.
        if( secondMpc == null ){
          // Fallback for when all candidates lie on one edge: the candidate farthest from the
          // first end is used.
          double currDist;
          bestDistToFirstPoint = -1;
          for( int i=0; i<mergePointContainers.size(); i++ ){
            currMPC = mergePointContainers.elementAt(i);
              
              currDist = currMPC.point.distance( firstMpc.point );
              
              if( secondMpc == null ){
                secondMpc = currMPC;
                bestDistToFirstPoint = currDist;
              }else{
                if( currDist > bestDistToFirstPoint ){
                  secondMpc = currMPC;
                  bestDistToFirstPoint = currDist;
                }
              }
          }
        }
        
        
        // If no pair of ends is found, this tube is skipped without changing the curve.
        if( firstMpc != null && secondMpc != null ){
          
          //It is necessary to make sure that the first point has a lower plateSegment value than the second point.
          
          //If plateSegments match, then compare the distance between the identified tube point and the original plate point.
          //If the first point is farther from the segment start than the second point, then swap them.
          if( firstMpc.plateSegment == secondMpc.plateSegment ){
            // On a shared edge, the end nearer the edge's start vertex is placed first.
            double firstMpcToPlateIndexDist = firstMpc.point.distance( plateWorldVerts.elementAt( firstMpc.plateSegment ) );
            double secondMpcToPlateIndexDist = secondMpc.point.distance( plateWorldVerts.elementAt( firstMpc.plateSegment ) );
            
            if( firstMpcToPlateIndexDist > secondMpcToPlateIndexDist ){
              MergePointContainer tempMpc = new MergePointContainer();
              tempMpc.point = firstMpc.point;
              tempMpc.plateSegment = firstMpc.plateSegment;
              tempMpc.score = firstMpc.score;
              firstMpc = secondMpc;
              secondMpc = tempMpc;
            }
          }
          
          // The following index arithmetic requires firstMpc.plateSegment ≤
          // secondMpc.plateSegment.
          if( firstMpc.plateSegment > secondMpc.plateSegment ){
            MergePointContainer tempMpc = new MergePointContainer();
            tempMpc.point = firstMpc.point;
            tempMpc.plateSegment = firstMpc.plateSegment;
            tempMpc.score = firstMpc.score;
            firstMpc = secondMpc;
            secondMpc = tempMpc;
          }
          
          // The far points are built as in trimArcObject, each pushed 20 times its offset outward.
          double expandFactor = 20;
          Vec3 farRight = new Vec3( firstMpc.point );
          farRight.subtract( secondMpc.point );
          farRight = farRight.times( expandFactor );
          farRight.add( firstMpc.point );
          
          Vec3 farLeft = new Vec3( secondMpc.point );
          farLeft.subtract( firstMpc.point );
          farLeft = farLeft.times( expandFactor );
          farLeft.add( secondMpc.point );
          
          // farNorth lies on the plate side, away from the tube, and farSouth lies on the tube
          // side, away from the plate.
          Vec3 farNorth = new Vec3( plateCenter );
          farNorth.subtract( tubeCenter );
          farNorth = farNorth.times( expandFactor );
          farNorth.add( plateCenter );
          
          Vec3 farSouth = new Vec3( tubeCenter );
          farSouth.subtract( plateCenter );
          farSouth = farSouth.times( expandFactor );
          farSouth.add( tubeCenter );
          
          Vec3 farFirstPoint = new Vec3( firstMpc.point );
          farFirstPoint.subtract( tubeCenter );
          farFirstPoint = farFirstPoint.times( expandFactor );
          farFirstPoint.add( firstMpc.point );
          
          Vec3 farSecondPoint = new Vec3( secondMpc.point );
          farSecondPoint.subtract( tubeCenter );
          farSecondPoint = farSecondPoint.times( expandFactor );
          farSecondPoint.add( secondMpc.point );
          
          Vec3 rightBottomMarker = new Vec3( farRight );
          rightBottomMarker.add( farSouth );
          
          Vec3 rightTopMarker = new Vec3( farRight );
          // Here the top markers are midpoints between farRight or farLeft and farNorth, which
          // keeps them nearer the cut than in trimArcObject, where the positions are summed.
          rightTopMarker = rightTopMarker.midPoint( farNorth );
          
          Vec3 leftTopMarker = new Vec3( farLeft );
          leftTopMarker = leftTopMarker.midPoint( farNorth );
          
          Vec3 leftBottomMarker = new Vec3( farLeft );
          leftBottomMarker.add( farSouth );
          
          double plateHeight = farNorth.distance( farSouth );
          double plateWidth = farRight.distance( farLeft );
          
          // The guide path runs from outside the first end, over the two top markers, to outside
          // the second end.
          Vector<Vec3> magnetPath = new Vector<Vec3>();
          
          magnetPath.addElement( farFirstPoint );
          magnetPath.addElement( rightTopMarker );
          magnetPath.addElement( leftTopMarker );
          magnetPath.addElement( farSecondPoint );
          
          // Five subdivisions grow the 4 guide points to 97.
          for( int i=0; i<5; i++){
            magnetPath = subdivide( magnetPath );
          }
          
          //Walk along the magnet path and collect the intersection point closest to each path point.
          
          Vector<Vec3> usedPoints = new Vector<Vec3>();
          Vec3 currPoint = firstMpc.point;
          Vec3 bestPoint = null;
          int bestPointI = -1;
          double bestPointProximity = -1;
          
          double bestNavScore = -1;
          double bestNorth = 0;
          
          // For each guide point, takes the nearest front or back hit and appends it once, so the
          // order follows the guide path.
          for( int i=0; i<magnetPath.size(); i++){
            Vec3 currMagnetPoint = magnetPath.elementAt( i );
            
            // Hits 999 or more units from a guide point are ignored for that guide point.
            double closestIntersectPointDistance = 999;
            Vec3 closestIntersectPoint = null;
            for( int j=0; j<allIntersecPoints.size(); j++){
              Vec3 currIntersectPoint = allIntersecPoints.elementAt( j );
              double currDist = currIntersectPoint.distance( currMagnetPoint );
              if( currDist < closestIntersectPointDistance ){
                closestIntersectPointDistance = currDist;
                closestIntersectPoint = currIntersectPoint;
              }
            }
            
            if( closestIntersectPoint != null ){
              // Whether a hit was already used is judged by Vec3.equals, through Vector.contains.
              if( usedPoints.contains( closestIntersectPoint ) == false ){
                usedPoints.addElement( closestIntersectPoint );
              }
            }
            
          }
          
          //If there are no points in the output Vector, don't do it.
          if( usedPoints.size() == 0 ){
            // Moves on to the next tube and leaves the curve as it is for this one.
            continue;
          }
          
          
          // The two ends are mapped back into curve-local space with the localMat computed once
          // before the loop.
          Vec3 localFirstPoint = new Vec3( firstMpc.point );
          Vec3 localSecondPoint = new Vec3( secondMpc.point );
          localMat.transform( localFirstPoint );
          localMat.transform( localSecondPoint );
          
          // A NaN coordinate in either end skips this tube before any change is made.
          if( Double.isNaN( localFirstPoint.x ) || Double.isNaN( localFirstPoint.y ) || Double.isNaN( localFirstPoint.z ) ||
              Double.isNaN( localSecondPoint.x ) || Double.isNaN( localSecondPoint.y ) || Double.isNaN( localSecondPoint.z ) ){
            System.out.println( "Error, Unable to trim curve plate to tube. ");
            
            // Skips to the next tube, and any trims already applied stay in place.
            continue;
          }
          
          // Starts from the local positions read at the top of this pass, not from the ones read
          // before the loop.
          Vector<Vec3> updatedPlatePoints = new Vector<Vec3>();
          
          Vec3 insertPoint;
          for( int i=0; i<vertexPositions.length; i++ ){
            updatedPlatePoints.addElement( vertexPositions[i] );
          }
          
          //Clear out the points between the first and second point.
          int gap = Math.abs( secondMpc.plateSegment - firstMpc.plateSegment );
          // Removes the vertices between the two ends, up to gap of them. For first = 2 and second
          // = 5, the vertices at 3, 4 and 5 are removed.
          for( int r=0; r < gap; r++){
            // Each removal shifts the rest left, so the next point to clear is at the same index.
            int ind = firstMpc.plateSegment+1;
            // Stops removing once the list is shorter than the index. This happens when the run
            // reaches the closing edge, whose end vertex is vertex 0 again.
            if( updatedPlatePoints.size() > ind ){
              updatedPlatePoints.removeElementAt( ind );
            }
          }
          
          //Now insert the localFirstPoint and the localSecondPoint.
          updatedPlatePoints.insertElementAt( localSecondPoint, firstMpc.plateSegment+1 );
          // Inserting localSecond and then localFirst at the same index gives the order vertex
          // first, localFirst, localSecond.
          updatedPlatePoints.insertElementAt( localFirstPoint, firstMpc.plateSegment+1 );
          
          //Insert all of the output points between the first and last point.
          for( int i=0; i<usedPoints.size(); i++ ){
            insertPoint = new Vec3( usedPoints.elementAt(i) );
            localMat.transform( insertPoint );
            // The tube points are placed between localFirst and localSecond in usedPoints order.
            int index = firstMpc.plateSegment + 2 + i;
            updatedPlatePoints.insertElementAt( insertPoint, index );
          }
          
          double angle;
          Vec3 a, b, c;
          
          //Now prune the points that form too sharp a spike.
          int clipStart = firstMpc.plateSegment;
          // The pruning window begins at the vertex before the splice and is reduced by one on
          // each removal.
          int clipEnd = secondMpc.plateSegment + usedPoints.size() + 2;
          
          boolean done = false;
          while( done == false ){
            int delCount = 0;
            
            // After a removal, the next iteration looks at the triple starting one step later in
            // the shortened list.
            for( int i=clipStart; i<updatedPlatePoints.size()-2 && i < clipEnd; i++){
              a = updatedPlatePoints.elementAt(i);
              b = updatedPlatePoints.elementAt(i+1);
              c = updatedPlatePoints.elementAt(i+2);
              
              //Calculate the angle ABC ( between A and C, where B is the center point ).
              angle = Vec3.getAngle( a, b, c );
              // A turn above 155 means the angle at b is under 25 degrees, and b is removed.
              angle = 180 - angle;
              
              // For example, an angle of 10 degrees at b gives a turn of 170, so b is removed. An
              // angle of 40 gives 140, so b is kept.
              if( angle > angleThreshold ){
                updatedPlatePoints.removeElementAt(i+1);
                clipEnd--;
                
                //If the point is eliminated, then it is necessary to test again because the points have changed.
                delCount++;
              }
            
            }
            
            // Another pass runs after any removal. Each removal shortens the list, so the loop
            // ends.
            if( delCount == 0 ){
              done = true;
            }
          }
          
          // Each tube that is trimmed stores its own UndoRecord with the positions from before
          // that trim, so one curve can get several records in a single run.
          UndoRecord undo = new UndoRecord( window, false, UndoRecord.SET_CURVE_POSITIONS, new Object[]{ curve, curve.getVertexPositions() } );
          
          window.setUndoRecord( undo );
          curve.setVertexPositions( updatedPlatePoints );
          
          // Cached meshes are cleared after each tube so that the redraw and the next pass's
          // getVertices both see the new outline.
          info.clearCachedMeshes();
          
          window.updateImage();
          
          
        }
      }
      
    }
    
    
    // Each return in this method yields 0, however many tubes changed the curve.
    return 0;
  }
  
  
  /**
   * Holds one crossing between a plate edge and a hit pair, together with its rank. Instances are
   * compared by score, and the two chosen ones are ordered by plateSegment.
   */
  public static class MergePointContainer {
    /**
     * The crossing point in world space.
     */
    public Vec3 point;
    /**
     * Index of the plate edge the crossing lies on, meaning the edge from outline vertex k to k+1.
     * It starts at −1 until it is set.
     */
    public int plateSegment = -1;
    /**
     * Higher means farther from the tube center after the small plate-center term is taken off.
     */
    public double score = 0;
  }
  
  /**
   * Adds a two-point line curve with no name suffix, by way of the four-argument overload.
   */
  public static void addLine( ADSWindow window, Vec3 start, Vec3 end ){
    addLine( window, start, end, "" );
  }
  
  /**
   * Builds a two-vertex Curve with zero weights and a default CoordinateSystem, then adds it to
   * the window through an UndoRecord. The scene object is named "Line " followed by name.
   */
  public static void addLine( ADSWindow window, Vec3 start, Vec3 end, String name ){
    float weights[] = new float[2];
    for (int i = 0; i < 2; i++)
      weights[i] = 0.0f;
    final Vec3 vertex[] = new Vec3[2];
    vertex[0] = start;
    vertex[1] = end;
    
    // The positions are used as given, in the space of the new default coordinate system.
    Curve theCurve  = new Curve(vertex, weights, 0, false);
    CoordinateSystem coords = new CoordinateSystem();
    
    ObjectInfo info = new ObjectInfo( theCurve, coords, "Line "+name );
    UndoRecord undo = new UndoRecord(window, false);
    window.addObject(info, undo);
  }
  
  /**
   * The same as the two-point version, but for any number of points in list order. It returns the
   * new ObjectInfo so the caller can keep working with it.
   */
  public static ObjectInfo addLine( ADSWindow window, Vector<Vec3> points, String name ){
    float weights[] = new float[points.size() ];
    for (int i = 0; i < points.size(); i++)
      weights[i] = 0.0f;
    final Vec3 vertex[] = new Vec3[points.size()];
    for( int i=0; i<points.size(); i++){
      vertex[i] = points.elementAt(i);
    }
    
    Curve theCurve  = new Curve(vertex, weights, 0, false);
    CoordinateSystem coords = new CoordinateSystem();
    
    ObjectInfo info = new ObjectInfo( theCurve, coords, "Line "+name );
    UndoRecord undo = new UndoRecord(window, false);
    window.addObject(info, undo);
    
    return info;
  }
  
  /**
   * Builds the same two-point line as addLine, but adds it with window.addObjectFast instead of
   * addObject.
   */
  public static void addLineFast( ADSWindow window, Vec3 start, Vec3 end, String name ){
    float weights[] = new float[2];
    for (int i = 0; i < 2; i++)
      weights[i] = 0.0f;
    final Vec3 vertex[] = new Vec3[2];
    vertex[0] = start;
    vertex[1] = end;
    
    Curve theCurve  = new Curve(vertex, weights, 0, false);
    CoordinateSystem coords = new CoordinateSystem();
    
    ObjectInfo info = new ObjectInfo( theCurve, coords, "Line "+name );
    UndoRecord undo = new UndoRecord(window, false);
    window.addObjectFast(info, undo);
  }
  
  /**
   * Looks up a scene texture named "Light Green" and creates it once if it is missing, so repeated
   * calls share one texture. The texture is then applied to the object with a UniformMapping.
   */
  public static void setObjectGreenColor( Scene scene, ObjectInfo info ){
    Texture texture = null;
    
    for (int i = 0; i < scene.getNumTextures(); i++) {
      Texture currTexture = scene.getTexture( i );
      if( currTexture.getName().equals( "Light Green" ) == true ){
        texture = currTexture;
        // Setting i to the count ends the loop at the first match, so the first texture with that
        // name is the one used.
        i = scene.getNumTextures();
      }
    }
    
    // The new UniformTexture gets a pure green diffuse colour (0, 1, 0) and is added to the scene
    // before it is used.
    if( texture == null ){
      texture = new UniformTexture();
      texture.setName( "Light Green" );
      ((UniformTexture) texture).diffuseColor = new RGBColor(0f, 1f, 0f);
      scene.addTexture( texture );
    }
    
    // A new mapping is created on each call, tied to this object and the shared texture.
    UniformMapping mapping = new UniformMapping(info.getObject(), texture);
    info.setTexture( texture, mapping );
    
  }
  
  
  /**
   * Works like setObjectGreenColor but for a texture named "Red" with diffuse colour (1, 0, 0). It
   * reuses that texture if the scene already has one.
   */
  public static void setObjectRedColor( Scene scene, ObjectInfo info ){
    Texture texture = null;
    
    for (int i = 0; i < scene.getNumTextures(); i++) {
      Texture currTexture = scene.getTexture( i );
      if( currTexture.getName().equals( "Red" ) == true ){
        texture = currTexture;
        i = scene.getNumTextures();
      }
    }
    
    if( texture == null ){
      texture = new UniformTexture();
      texture.setName( "Red" );
      ((UniformTexture) texture).diffuseColor = new RGBColor(1f, 0f, 0f);
      scene.addTexture( texture );
    }
    
    UniformMapping mapping = new UniformMapping(info.getObject(), texture);
    info.setTexture( texture, mapping );
    
  }
  
  /**
   * Returns (v − min) / (max − min). For v = 15, min = 10 and max = 20 the result is 0.5. Values
   * outside the range give results below 0 or above 1, and min equal to max divides by zero, which
   * gives Infinity or NaN under double arithmetic.
   */
  public static double rangeValue( double v, double min, double max ){
    double value = v;
    double range = max - min;
    value = value - min;
    value = value / range;
    return value;
  }
  
  /**
   * Formats with no grouping and up to four fraction digits, dropping trailing zeros. 3.14159
   * becomes "3.1416" and 2.0 becomes "2".
   */
  public static String roundThree( double x ){
    DecimalFormat df = new DecimalFormat("#");
    df.setMaximumFractionDigits(4);
    return df.format(x);
  }
  
  /**
   * Inserts the midpoint of each adjacent pair into the given vector and returns that same vector.
   * For [A, B, C] it produces [A, AB, B, BC, C].
   */
  public static Vector<Vec3> subdivide( Vector<Vec3> points ){
    // Working from the end backwards means each insertion only shifts elements already handled, so
    // the indices still to be visited stay valid.
    for( int i=points.size()-2; i >= 0; i--){
      Vec3 a = points.elementAt(i+1);
      Vec3 b = points.elementAt(i);
      Vec3 mid = a.midPoint( b );
      // The midpoint goes between elements i and i+1.
      points.insertElementAt( mid, i+1 );
    }
    return points;
  }
  
  
}
