/*
 * Runs an end-to-end test of tube notching and plate trimming on a background thread, driving real
 * windows through their commands. The constructor starts a worker that builds a tube scene in a
 * fresh window, notches, saves and exports it, and checks the notch order and the output file. It
 * then closes that window and repeats with an arc tube and a trimmed, flattened plate. Results
 * collect in one StringBuilder that a text viewer shows at the end. Most commands act on whatever
 * the last setSelection chose, so the order of selecting, adding and commanding matters
 * throughout.
 */
package brinetro.tests;

import brinetro.ADSWindow;
import brinetro.BrineTro;
import brinetro.ExportPolyTableGCode;
import brinetro.ExportTubeBendGCode;
import brinetro.ExportTubeNotchGCode;
import brinetro.NotchIntersections;
import brinetro.Scene;
import brinetro.TextViewer;
import brinetro.UndoRecord;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.DirectionalLight;
import brinetro.object.Folder;
import brinetro.object.ObjectInfo;
import brinetro.object.SceneCamera;
import brinetro.object.Sphere;
import brinetro.plate.TrimPlate;
import brinetro.texture.UniformTexture;
import brinetro.ui.ProgressDialog;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Vector;

public class Tests
{
	/**
	 * Set by the constructor, but the worker below makes and uses its own windows instead.
	 */
	ADSWindow window;

	/**
	 * Returns as soon as the worker starts, so the tests run alongside the caller and nothing here
	 * waits for them.
	 */
	public Tests(ADSWindow w)
	{
		window = w;
		Thread worker = new Thread()
		{
			public void run()
			{
				// Receives one line per check, either a notch order problem or a Success/Failed
				// result.
				StringBuilder text = new StringBuilder();
				String path = getTestFolder();
				// Output files older than this run, in whole seconds as file times may be kept, are
				// left from an earlier one.
				long started = System.currentTimeMillis() / 1000 * 1000;

				ADSWindow fr;
				Scene theScene;

				// The fresh window already has a camera, a light and five preset textures.
				fr = newWindow();

				theScene = fr.getScene();

				// Create objects to work with

				addSphereToScene(fr, new Vec3( 0, 0, -1), 0.5, "Sphere");
				
				ObjectInfo folder = addFolderToScene(fr, "Folder");

				// Arc_1 runs from (-5,0,0) through (5,0,0) to (10,-5,0), and is the only tube
				// given three points and a bend marker.
				ObjectInfo arc1 = addArcTubeToScene( fr, new Vec3[] {new Vec3( -5, 0, 0 ), new Vec3( 5.0, 0, 0 ), new Vec3( 10, -5, 0 )}, 1.75, 0.095, "Arc_1" );

				// Parent and child links are set by separate calls, so both are made to keep the
				// tree consistent in each direction.
				folder.addChild(arc1, 0);				
				arc1.setParent(folder);
				
				// Relies on Arc_1 being the last object right after it is added; reading this
				// later would pick up another object.
				int arc1Index = fr.getScene().getNumObjects() - 1;

				fr.setSelection(arc1Index);
				fr.showInList();

				// Both commands act on the current selection, which is Arc_1 here.
				fr.notchTubeEndsOuterCommand();
				fr.addBendMarkerEngraveCommand();

				// Arc_2 starts at (-2,0,0), which lies on Arc_1's first segment between x = -5 and
				// x = 5, so the two tubes meet there.
				ObjectInfo arc2 = addArcTubeToScene( fr, new Vec3[] {new Vec3( -2.0, 0, 0 ), new Vec3( -5.0, 5, 0 )}, 1.75, 0.095, "Arc_2" );

				folder.addChild(arc2, 1);
				arc2.setParent(folder);

				int arc2Index = fr.getScene().getNumObjects() - 1;

				fr.setSelection(arc2Index);
				fr.showInList();

				fr.notchTubeEndsOuterCommand();

				NotchIntersections notch = new NotchIntersections(fr.getScene(), fr);
				notch.setBlocking(true);

				// The selection is still Arc_2, so this notches where it meets the other tubes.
				notch.notchSelectedIntersections(fr.getScene(), true, false);

				// The last object is taken to be the notch the call above just created, and it is
				// selected so the tab command applies to it.
				int copeIndex = fr.getScene().getNumObjects() - 1;

				fr.setSelection(copeIndex);
				fr.addTabsToNotchCommand();

				// Arc_3 lies along y = 5, z = -5 from x = -3.25 to 3.25, apart from the tubes at z
				// = 0.
				ObjectInfo arc3 = addArcTubeToScene( fr, new Vec3[] {new Vec3(  -3.25, 5.0, -5.0), new Vec3( 3.25, 5.0, -5.0 )}, 1.75, 0.095, "Arc_3" );

				folder.addChild(arc3, 0);			
				arc3.setParent(folder);

				// Here the tube is passed in directly rather than taken from the selection.
				notch.notchEnds(fr.getScene(), true, arc3, null);

				// Arc_4 and Arc_5 mirror each other across x = 0 and end at x = -0.05 and 0.05 on
				// Arc_3's line, so both meet Arc_3 near its middle only 0.1 apart.
				ObjectInfo arc4 = addArcTubeToScene( fr, new Vec3[] {new Vec3(  -4.05, 9.0, -5.0), new Vec3( -0.05, 5.0, -5.0 )}, 1.75, 0.095, "Arc_4" );

				folder.addChild(arc4, 0);
				arc4.setParent(folder);


				ObjectInfo arc5 = addArcTubeToScene( fr, new Vec3[] {new Vec3( 4.05, 9.0, -5.0), new Vec3( 0.05, 5.0, -5.0 )}, 1.75, 0.095, "Arc_5" );

				folder.addChild(arc5, 0);
				arc5.setParent(folder);

				fr.setSelection(arc4);

				notch.notchSelectedIntersections(fr.getScene(), true, false);
				// Selects the notches that were just added under Arc_4, so the merge works on
				// them.
				fr.setSelection(arc4.getChildren());

				NotchIntersections notchIntersect = new NotchIntersections(fr.getScene(), fr);

				notchIntersect.mergeIntersectingNotches();

				// Arc_5 is notched only after the merge, with its own selection.
				fr.setSelection(arc5);

				notch.notchSelectedIntersections(fr.getScene(), true, false);

				// Refreshes the tree, view and item list once, after all scene changes.
				fr.updateTree();

				fr.updateImage();

				fr.rebuildItemList();
				

				String testFolder = path + System.getProperty( "file.separator" ) + "tube_notch";
				File d = new File( testFolder );
				if( d.exists() == false )
					d.mkdirs();

				// The export path checked below is built from this name without ".ads" and from
				// this directory.
				theScene.setName( "Tube_Notch_Test.ads" );
				theScene.setDirectory( testFolder );

				fr.setTitle( "Tube_Notch_Test" );

				BrineTro.saveScene(theScene, fr);

				ExportTubeNotchGCode exportTubeNotchGCode = new ExportTubeNotchGCode( fr );

				ProgressDialog progress = new ProgressDialog( "Processing" );
				progress.start();

				// Returns, for each tube, its unrolled notches in export order, which the loop
				// below checks.
				HashMap<ObjectInfo,Vector<ExportTubeNotchGCode.UnrolledNotch>> exportStruct = exportTubeNotchGCode.exportArcTubeGCode(5.5, true, -1, progress);

				progress.close();
				
				// Check that the exported notches are ordered by increasing X of their centers
				
	            for( ObjectInfo key : exportStruct.keySet() )
	    		{
	                if(key != null)
	                {
						Vector<ExportTubeNotchGCode.UnrolledNotch> unrolledNotchList = exportStruct.get(key);
	
						// Starting at -1.0 means a first notch centered below x = -1, such as x =
						// -2, is also reported.
						double prevNotchXValue = -1.0;
						
						for( int n = 0; n < unrolledNotchList.size(); n++ )
						{
							ExportTubeNotchGCode.UnrolledNotch exportedNotch = unrolledNotchList.elementAt(n);
	
							ObjectInfo currUnrolledNotch = exportedNotch.notch;
	
							// The center is the mean of the notch points; for points at x = 0 and
							// x = 2, center x is 1.
							Vec3 notchCenter = new Vec3();
	
							for( int p = 0; p < exportedNotch.points.size(); p++ )
								notchCenter.add( exportedNotch.points.elementAt( p ) );
	
							// With no points the division is skipped, so the center stays as
							// constructed.
							if(exportedNotch.points.size() > 0)
								notchCenter.divideBy( exportedNotch.points.size() );
	
							// The test is strict, so two notches with equal center X count as in
							// order.
							if(notchCenter.x < prevNotchXValue)
							{
								text.append("ArcTube Notch GCode Export #1: " + "Notch order issue: " + key.getName() + " notch: " + currUnrolledNotch.getName() + "\n");
							}
	
							prevNotchXValue = notchCenter.x;
	
						}
	                }
	    		}

	            new ExportTubeBendGCode(fr, true);
				
	            
				fr.exportArcTubeNotchPDF();
				fr.exportArcTubeBendPDF();
								
				// The expected file is
				// <tests>/tube_notch/Tube_Notch_Test/tubenotches/parts/Arc_1.gcode, written by this
				// run.
				String notchGCodeFile = testFolder + System.getProperty( "file.separator" ) + "Tube_Notch_Test" + 
						System.getProperty( "file.separator" ) + "tubenotches" + System.getProperty( "file.separator" )  + "parts" + 
						System.getProperty( "file.separator" ) + "Arc_1.gcode";

				File file = new File( notchGCodeFile );
				// Only Arc_1's file is checked, and it must be stamped no earlier than the second
				// the run began.
				if( file.exists() == true && file.lastModified() >= started )
					text.append("ArcTube Notch GCode Export #1: " + "Success" + "\n");
				else
					text.append("ArcTube Notch GCode Export #1: " + "Failed" + "\n");
			
		        fr.saveCommand();
		        
				try
				{
					// An interrupt is ignored and the test simply goes on.
					Thread.sleep( 1000 );
				}
				catch( Exception ex )
				{
					
				}
			
		        // The plate test below starts from a new window, so none of the tube scene carries
		        // over.
		        BrineTro.closeWindow(fr);

		        // Now on to plate tests

		        fr = newWindow();

				theScene = fr.getScene();		        

				folder = addFolderToScene(fr, "Folder");

				// Same Arc_1 as in the tube test, notched and marked the same way.
				arc1 = addArcTubeToScene( fr, new Vec3[] {new Vec3( -5, 0, 0 ), new Vec3( 5.0, 0, 0 ), new Vec3( 10, -5, 0 )}, 1.75, 0.095, "Arc_1" );

				folder.addChild(arc1, 0);				
				arc1.setParent(folder);
				
				arc1Index = fr.getScene().getNumObjects() - 1;

				fr.setSelection(arc1Index);
				fr.showInList();

				fr.notchTubeEndsOuterCommand();
				fr.addBendMarkerEngraveCommand();
		        
		        // Square plate 2.3 wide and 0.25 thick at (0,1.2,0); its outline corners sit at
		        // ±1.15.
		        ObjectInfo plate = addPlate(fr, new Vec3(0, 1.2, 0), new Vec3(15.0, 100.0, 0.0), 2.3, 0.25, "plate" );

		        int plateIndex = fr.getScene().getNumObjects() - 1;

		        // Trim the plate against the arc tubes

		        fr.setSelection(plateIndex);
		        
		        // Passed in empty for the trim call to use.
		        HashMap<ObjectInfo, BoundingBox> objectBoundsMap = new HashMap<ObjectInfo,BoundingBox>();
		        
		        ProgressDialog progressDialog = new ProgressDialog( "Calculating" );
		        
		        // Trims the plate against the arc tube in this scene.
		        TrimPlate.trimArcObjectMulti(fr, plate, objectBoundsMap, progressDialog);

		        fr.updateTree();

		        fr.updateImage();

		        fr.rebuildItemList();

				testFolder = path + System.getProperty( "file.separator" ) + "plate_trim";
				d = new File( testFolder );
				if( d.exists() == false )
					d.mkdirs();

				theScene.setName( "Plate_Trim_Test.ads" );
				theScene.setDirectory( testFolder );

				fr.setTitle( "Plate_Trim_Test" );
		        
		        // Saves the trimmed scene before it is flattened and exported.
		        fr.saveCommand();
				
				try
				{
					Thread.sleep( 1000 );
				}
				catch( Exception ex )
				{
					
				}
				
				// Reselects the plate, since flattenPlateCommand works on the selection.
				fr.setSelection(plateIndex);

				// Layout view is on only while flattening and is turned off again before the
				// export.
				plate.setLayoutView(true);
				
		        fr.flattenPlateCommand();

				plate.setLayoutView(false);
				
		        ExportPolyTableGCode exportPlate = new ExportPolyTableGCode();
		        // Exports plate G-code from this window without user dialogs.
		        exportPlate.exportGroupGCodeHeadless(fr);
		        
				// Success means that this run wrote
				// <tests>/plate_trim/Plate_Trim_Test/platecuts/parts/plate.gcode.
				String plateGCodeFile = testFolder + System.getProperty( "file.separator" ) + "Plate_Trim_Test" + 
						System.getProperty( "file.separator" ) + "platecuts" + System.getProperty( "file.separator" ) + "parts" + 
						System.getProperty( "file.separator" ) + "plate.gcode";

				file = new File( plateGCodeFile );
				// Same freshness rule as the tube check, applied to the plate file.
				if( file.exists() == true && file.lastModified() >= started )
					text.append("Plate Trim GCode Export #1: " + "Success" + "\n");
				else
					text.append("Plate Trim GCode Export #1: " + "Failed" + "\n");

				
				try
				{
					Thread.sleep( 2000 );
				}
				catch( Exception ex )
				{
					
				}
			
		        BrineTro.closeWindow(fr);
		        
				// Holds at least the two Success/Failed lines, plus any notch order lines.
				TextViewer textViewer = new TextViewer();
				textViewer.setText(text.toString());
			}
		};
		worker.start();
	}

	// Get the "tests" folder next to the application's code location, creating it if needed

	public String getTestFolder()
	{
		String pathDir = null ;

		try
		{
			// If the code runs from a jar in folder D, the result is D/tests; from a class folder
			// C, it is C's parent plus tests.
			Path path = Paths.get( Tests.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
			pathDir = path.getParent().toString();
			pathDir = pathDir + File.separator + "tests";

			File d = new File( pathDir );
			if( d.exists() == false )
				d.mkdirs();

		}
		catch( Exception ex )
		{
			// On any failure the trace is printed and pathDir is returned as it stands, null if
			// the location lookup failed.
			ex.printStackTrace();
		}

		return pathDir;
	}

	/**
	 * Returns an empty result without looking at any selection.
	 */
	public String getCodeForSelection()
	{
		String result = "";

		return result;
	}
	
	public ADSWindow newWindow()
	{
		// Every test window starts from this same scene, so results do not depend on earlier
		// windows.
		Scene theScene = new Scene();

		// Add a camera

		CoordinateSystem coords = new CoordinateSystem( new Vec3( 0, 0, 20 ), new Vec3( 0, 0, -1 ), Vec3.vy() );
		// Camera is placed at (0,0,20) with the given direction vectors.
		ObjectInfo info = new ObjectInfo( new SceneCamera( ), coords, "Camera 1" );

		theScene.addObject( info, null );

		// Add a light source

		info = new ObjectInfo( new DirectionalLight( new RGBColor( 1.0f, 1.0f, 1.0f ), 0.8f ), coords.duplicate(), "Light 1" );

		theScene.addObject( info, null );

		// Preset Textures
		
		UniformTexture red = new UniformTexture();
		// Five named uniform textures are added, with RGB components between 0 and 1.
		red.setName( "Red" );
		red.diffuseColor = new RGBColor( 1.00f, 0.16f, 0.16f );
		theScene.addTexture( red );

		UniformTexture green = new UniformTexture();
		green.setName( "Green" );
		green.diffuseColor = new RGBColor( 0.12f, 0.84f, 0.12f );
		theScene.addTexture( green );

		UniformTexture lightBlue = new UniformTexture();
		lightBlue.setName( "Light Blue" );
		lightBlue.diffuseColor = new RGBColor( 0.27f, 0.50f, 0.93f );
		theScene.addTexture( lightBlue );

		UniformTexture orange = new UniformTexture();
		orange.setName( "Orange" );
		orange.diffuseColor = new RGBColor( 1.00f, 0.46f, 0.16f );
		theScene.addTexture( orange );

		UniformTexture grey = new UniformTexture();
		grey.setName( "Grey" );
		grey.diffuseColor = new RGBColor( 0.4f, 0.4f, 0.4f );
		theScene.addTexture( grey );

		ADSWindow fr = new ADSWindow( theScene );
		// Shown before it is returned, so the commands that follow run on a visible window.
		fr.setVisible( true );

		return fr;
	}
	
	public ObjectInfo addCubeToScene(ADSWindow window, Vec3 location, double size, String name)
	{
		// Cube with every edge equal to size, its origin placed at location.
		Cube cube = new Cube(size, size, size);
		CoordinateSystem coords = new CoordinateSystem();
		coords.setOrigin(location);
		ObjectInfo info = new ObjectInfo(cube, coords, name);

		// Like every helper here, adds the object through addObjectFast with a new UndoRecord.
		UndoRecord undo = new UndoRecord( window, false );
		window.addObjectFast(info, undo);

		return info;
	}

	public ObjectInfo addCubeToScene(ADSWindow window, Vec3 location, double x, double y, double z, String name)
	{
		// Box with separate x, y and z edge lengths.
		Cube cube = new Cube(x, y, z);
		CoordinateSystem coords = new CoordinateSystem();
		coords.setOrigin(location);
		ObjectInfo info = new ObjectInfo(cube, coords, name);

		UndoRecord undo = new UndoRecord( window, false );
		window.addObjectFast(info, undo);

		return info;
	}

	public ObjectInfo addSubtractFolderToScene(ADSWindow window, String name)
	{
		Folder folder = new Folder();
		// SUBTRACT is the only difference from addFolderToScene, which uses FOLDER.
		folder.setAction(Folder.SUBTRACT);
		CoordinateSystem coords = new CoordinateSystem();
		ObjectInfo info = new ObjectInfo(folder, coords, name);

		UndoRecord undo = new UndoRecord( window, false );
		window.addObjectFast(info, undo);

		return info;
	}
	
	public ObjectInfo addSphereToScene(ADSWindow window, Vec3 location, double size, String name)
	{
		// Sphere with all three size arguments equal.
		Sphere sphere = new Sphere(size, size, size);
		CoordinateSystem coords = new CoordinateSystem();
		coords.setOrigin(location);
		ObjectInfo info = new ObjectInfo(sphere, coords, name);

		UndoRecord undo = new UndoRecord( window, false );
		window.addObjectFast(info, undo);

		return info;
	}

	public ObjectInfo addFolderToScene(ADSWindow window, String name)
	{
		Folder folder = new Folder();
		folder.setAction(Folder.FOLDER);
		CoordinateSystem coords = new CoordinateSystem();
		ObjectInfo info = new ObjectInfo(folder, coords, name);

		UndoRecord undo = new UndoRecord( window, false );
		window.addObjectFast(info, undo);

		return info;
	}

	public ObjectInfo addArcTubeToScene(ADSWindow window, Vec3[] v, double diameter, double wall, String name)
	{
		// One smoothness value of 1.0 per point; three points give {1,1,1}.
		float[] smooth = new float[v.length];
		
		for(int i = 0; i < v.length; i++)
			smooth[i] = 1.0f;
		
		ArcObject obj = new ArcObject(v, smooth, 0, false);
		obj.setTubeDiameter(diameter); 
		obj.setTubeWall(wall);
		// Every tube made here gets the same bend radius of 6.0.
		obj.setBendRadius(6.0);
		// The scene is attached before the object is added to the window.
		obj.setScene(window.getScene());
		
		CoordinateSystem coords = new CoordinateSystem();
		ObjectInfo info = new ObjectInfo(obj, coords, name);

		UndoRecord undo = new UndoRecord( window, false );
		window.addObjectFast(info, undo);

		return info;
	}
	
	/**
	 * The orientation components go straight to setOrientation as x, y and z.
	 */
	public ObjectInfo addPlate(ADSWindow window, Vec3 location, Vec3 orientation, double size, double thickness, String name)
	{
		// Square plate outline of the given size, centered on the origin
		
		Vec3[] v = new Vec3[4];

		v[0] = new Vec3( -( size / 2 ), -( size / 2 ), 0.0f);
		v[1] = new Vec3(-( size / 2), size / 2, 0.0f);
		v[2] = new Vec3( size / 2 , size / 2, 0.0f);
		v[3] = new Vec3( size / 2, -( size / 2), 0.0f);

		// All four corners get smoothness 0.
		float[] smoothness = {0, 0, 0, 0};

		Curve curve = new Curve(v, smoothness, 0, true);
		
		// The thickness is stored on the curve itself, not on the object info.
		curve.setPlateMaterialThickness(thickness);
		
		CoordinateSystem coords = new CoordinateSystem();
		coords.setOrigin( location );
		coords.setOrientation(orientation.x, orientation.y, orientation.z);
		
		ObjectInfo info = new ObjectInfo(curve, coords, name);

		UndoRecord undo = new UndoRecord( window, false );
		window.addObjectFast(info, undo);
		
		return info;
	}
}
