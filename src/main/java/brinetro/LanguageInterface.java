/*
 * Runs a text terminal window that answers plain-English questions and commands about the main
 * window's scene. It can also pass the same input to a language model served by Ollama, LM Studio
 * or OpenAI. initalize fills a synonym table and a table of keyword lists mapped to command names.
 * processLanguage scores every keyword list against each sentence and runs the best one against
 * the scene, reading ids, sizes and positions through getProbableIntegerForToken and
 * getProbableDoubleForToken. displayTerminal builds the frame and then calls initLLMs, which fills
 * llmModels, the vector behind the model combo box. Pressing Enter hands the last typed line to a
 * worker thread, which changes Swing components and the scene only through onEventThread.
 */
package brinetro;

import brinetro.gen.LMStudioClient;
import brinetro.gen.OllamaClient;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Cylinder;
import brinetro.object.Light;
import brinetro.object.Mesh;
import brinetro.object.MeshVertex;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.object.TriangleMesh;
import brinetro.ui.RoundedBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Element;

/**
 *  Functionality:
 *
 * The Application Language Interface (ALI) window is a text terminal that answers a small set of scene commands
 * and can forward the input to a local or remote LLM.  The input and output are text based conversations.
 */
public class LanguageInterface {
	/**
	 * Main window whose scene is read and changed by the commands, and whose bounds are restored
	 * when the terminal closes.
	 */
	private ADSWindow window = null;
	private Vector <String> inputQueue = null;
	/**
	 * Maps a synonym to the word the command tables use, for example "create" to "add" and "what"
	 * to "where", so differently worded sentences score against the same keyword list.
	 */
	private HashMap<String,String> wordAlternates = null;
	/**
	 * Keyword list to command name. Vector keys compare by contents, so each list is looked up by
	 * its words, and processLanguage dispatches on the name string.
	 */
	private HashMap<Vector<String>, String> aLICommands = null;
	/**
	 * Created by displayTerminal. The exit command sends its closing event to this frame.
	 */
	private JFrame terminalFrame = null;
	private Vector <String> lineAgent = null;
	/**
	 * Main window bounds set by setPrevBounds and put back by the terminal's windowClosing
	 * listener.
	 */
	private Rectangle prevBounds = null;
	private JCheckBox adsCheck;
	private JCheckBox armaGptCheck;
	 private JCheckBox openAIGptCheck;
	 private JButton openAIKeyButton;
	 private JButton loadButton;
	 /**
	  * One selectable model. vendor is 100 for Ollama, 200 for OpenAI, 300 for LM Studio and -1
	  * for the N/A entry, and the Enter handler dispatches on that number.
	  */
	 private class LLMModel {
			public String name;
			public int vendor;
			public int model;
			public String vendorName = "";
			
			/**
			 * Text shown in the combo box: "vendorName:name", or just the name when vendorName is
			 * empty, as for the N/A entry.
			 */
			public String toString() {
				String result = name;
				if(vendorName.length()>0) {
					result = vendorName + ":" + result;
				}
				return result;
			}
		}

	/**
	 * Shared by initLLMs, which appends to it, and by the combo box, which is constructed on this
	 * same vector.
	 */
	private Vector <LLMModel> llmModels = new Vector <LLMModel> ();
	/**
	 * Model used when the LLM box is ticked. It is set by initLLMs to the first model a local
	 * server lists, and replaced by any combo box choice. Null means no model, which leads to "No
	 * LLM Available."
	 */
	private LLMModel selectedLLMModel = null;
	 
	 
	 /**
	  * Used as a divisor, not a percentage: 3.0 makes the terminal one third of the usable screen
	  * width, placed against the right edge.
	  */
	 public static double SCREEN_WIDTH_PERCENTAGE = 3.0; 
	 private class ContextInput {
		 String text;
		 double value = 100.0;
		 double time = 0.0;
		 double order = 1.0;
	 }
	 private Vector <ContextInput> context = new Vector<ContextInput>();
	 
	 /**
	  * Reply to the help command. It lists the sentence forms matched by the listObjects and
	  * list-by-id commands.
	  */
	 private static String intro = "I am a CAD software application. I respond to a set of commands to add objects, change objects and list objects. These are a list of commands that I understand: \n" + 
		 		"> how many objects are there. \n" + 
		 		"> list all objects. \n" + 
		 		"> list points for object [OBJECT_ID]. \n" + 
		 		"> list edges for object [OBJECT_ID]. \n" + 
		 		"> ";
	 
	/**
	 * The tables are filled here, so processLanguage can be called without displayTerminal having
	 * run, except for exit, which needs terminalFrame.
	 */
	public LanguageInterface(ADSWindow w) {
		window = w;
		inputQueue = new Vector <String>();
		wordAlternates = new HashMap<String,String>();
		aLICommands = new HashMap<Vector<String>, String>();
		lineAgent = new Vector <String>();
		initalize();
	}
	 
	/**
	 * Call before the terminal closes for the main window to be resized back to these bounds.
	 */
	public void setPrevBounds(Rectangle bounds) {
		prevBounds = bounds;
	}
	
	
	
	/**
	 * Queries each model source in turn. Each source has its own try block, so a failure prints a
	 * stack trace and the remaining sources are still tried. Models are skipped when one with the
	 * same name and vendor is already listed, so repeated calls from the Load button do not
	 * duplicate entries. OpenAI is asked only when remote is true.
	 */
	public void initLLMs(boolean remote) {
		 try {
		      OllamaClient ollamaClient = new OllamaClient();
		      if (ollamaClient.isAvailable()) {
		    	  
		    	    List<String> ollamaModels = ollamaClient.listModels();
		    	    
		    	    // Ollama models get vendor 100. The one listed first becomes selectedLLMModel,
		    	    // even if an equal entry was already in the list and this object was not
		    	    // added.
		    	    for (int i=0; i<ollamaModels.size(); i++) {
		    	    	LLMModel model = new LLMModel();
		    	    	model.name = ollamaModels.get(i);
		    	    	model.vendor = 100;
		    	    	model.vendorName = "Ollama";
		    	    	boolean exists = false;
		    	    	for (int l=0; l<llmModels.size(); l++) {
		    	    		LLMModel curr = llmModels.elementAt(l);
		    	    		if(curr.name.equals(model.name) && curr.vendor == model.vendor) {
		    	    			exists = true;
		    	    		}
		    	    	}
		    	    	if(!exists) {
		    	    		llmModels.addElement(model);
		    	    	}
		    	    	if(i==0) {
		    	    		selectedLLMModel = model;
		    	    	}
		    	    }
		      }
	     } catch (Exception e) {
	    	 e.printStackTrace();
	     }
		
		
		try {
		    LMStudioClient lmStudio = new LMStudioClient();
		    boolean lmStudioRunning = lmStudio.isLMStudioRunning();
		    boolean lmStudioRestRunning = lmStudio.isLMStudioRestAvailable();
		    
		    // When the LM Studio application runs but its REST endpoint does not answer, a server
		    // start through its command line is attempted and availability is checked once more.
		    if(lmStudioRunning && !lmStudioRestRunning) {
				try {
					 // Try starting a local server through the CLI
					 Process p = lmStudio.startLocalServerIfLMStudioRunning();
					 if (p == null) {
						 System.out.println("Could not start local server (CLI not found).");
					 } else {
						 System.out.println("Attempted to start local server via CLI. Check console output or try http://localhost:1234/v1/models after the model loads.");
						 // Checked right after the start attempt. If the server is not yet up, no
						 // LM Studio models are listed in this call.
						 lmStudioRestRunning = lmStudio.isLMStudioRestAvailable();
					 }
				} catch (IOException e) {
					System.out.println("Failed to start local server: " + e.getMessage());
				}
		    }
		    
		    // Runs after the Ollama block, so when both local sources list models, LM Studio's
		    // first model replaces Ollama's as the selection.
		    if (lmStudioRestRunning) {
			      List<String> lmStudioModels = LMStudioClient.listModels();
			      
				for (int i=0; i<lmStudioModels.size(); i++) {
					LLMModel model = new LLMModel();
					model.name = lmStudioModels.get(i);
					model.vendor = 300; //LMStudio
					model.vendorName = "LM Studio";
					boolean exists = false;
					for (int l=0; l<llmModels.size(); l++) {
						LLMModel curr = llmModels.elementAt(l);
						if(curr.name.equals(model.name) && curr.vendor == model.vendor) {
							exists = true;
						}
					}
					if(!exists) {
						llmModels.addElement(model);
					}
					
					if(i==0) {
						selectedLLMModel = model;
					}
				}
		    }
		    
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
	    // OpenAI models are added with vendor 200 but never become the selection here. They are
	    // picked from the combo box.
	    if(remote) {
	    	
			try {
			      List<String> models = OpenAI.listModels();
			      for (int i=0; i<models.size(); i++) {
			    	    LLMModel model = new LLMModel();
			    	    model.name = models.get(i);
			    	    model.vendor = 200; //OpenAI
			    	    model.vendorName = "OpenAI";
			    	    boolean exists = false;
			    	    for (int l=0; l<llmModels.size(); l++) {
			    	    	LLMModel curr = llmModels.elementAt(l);
			    	    	if(curr.name.equals(model.name) && curr.vendor == model.vendor) {
			    	    		exists = true;
			    	    	}
			    	    }
			    	    if(!exists) {
			    	    	llmModels.addElement(model);
			    	    }
			      }
			      
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
			
	    }
	}
	
	
	/**
	 * Fills both lookup tables. processLanguage finds nothing to match until this has run.
	 */
	public void initalize() {
		
		// Only single words are mapped. Each key is replaced by its value before a token is
		// compared, in scoring and in number lookup.
		wordAlternates.put("insert", "add");
		wordAlternates.put("place", "add");
		wordAlternates.put("create", "add");
		wordAlternates.put("make", "add");
		
		wordAlternates.put("one", "a");
		
		wordAlternates.put("in", "to");
		wordAlternates.put("on", "to");
		wordAlternates.put("into", "to");
		
		wordAlternates.put("numerous", "many");
		
		wordAlternates.put("exist", "there");
		
		wordAlternates.put("lines", "curves");
		
		// Mapping "the" to "all" lets "list the objects" match the same three words as "list all
		// objects".
		wordAlternates.put("the", "all");
		
		wordAlternates.put("what", "where");
		wordAlternates.put("locate", "location");
		wordAlternates.put("is", "are");
		
		// Word order does not matter to the scorer: a list scores one point for each token equal
		// to each of its words, so longer lists can outscore shorter ones on the same sentence.
		aLICommands.put( new Vector<String>(Arrays.asList("how", "many", "objects", "there")),  "sceneObjectCount");
		aLICommands.put( new Vector<String>(Arrays.asList("list", "all", "objects")),  "listObjects");
		aLICommands.put( new Vector<String>(Arrays.asList("how", "many", "cubes", "there")),  "sceneCubeCount");
		aLICommands.put( new Vector<String>(Arrays.asList("how", "many", "curves", "there")),  "sceneCurvesCount");
		aLICommands.put( new Vector<String>(Arrays.asList("how", "many", "meshes", "there")),  "sceneMeshesCount");
		aLICommands.put( new Vector<String>(Arrays.asList("list", "points", "for", "object")),  "listObjectPoints");
		aLICommands.put( new Vector<String>(Arrays.asList("list", "edges", "for", "object")),  "listObjectEdges");
		aLICommands.put( new Vector<String>(Arrays.asList("list", "faces", "for", "object")),  "listObjectFaces");
		aLICommands.put( new Vector<String>(Arrays.asList("get", "object", "center")),  "getObjectCenter");
		aLICommands.put( new Vector<String>(Arrays.asList("do", "any", "objects", "collide")),  "objectsCollide");
		aLICommands.put( new Vector<String>(Arrays.asList("where", "is", "location", "of")),  "locateObject");
		aLICommands.put( new Vector<String>(Arrays.asList("help")),  "helpCommand");
		
		aLICommands.put( new Vector<String>(Arrays.asList("add", "a", "cube", "to", "scene")),  "addCube");
		aLICommands.put( new Vector<String>(Arrays.asList("add", "a", "sphere", "to", "scene")),  "addSphere");
		aLICommands.put( new Vector<String>(Arrays.asList("add", "a", "cylinder", "to", "scene")),  "addCylinder");
		// Only three words, unlike the other add lists, so "add a mesh" scores 3 here against at
		// most 2 for the lists ending in "to scene".
		aLICommands.put( new Vector<String>(Arrays.asList("add", "a", "mesh")),  "addMesh");
		aLICommands.put( new Vector<String>(Arrays.asList("save")),  "saveScene");
		aLICommands.put( new Vector<String>(Arrays.asList("are", "any", "object", "selected")),  "isObjectSelected");
		aLICommands.put( new Vector<String>(Arrays.asList("exit")),  "exit");
		

	}
	
	/**
	 * Splits the input into sentences on '.', '?' and '!' and answers each one, adding the answers
	 * together. A '.' before a digit is a decimal point, so "width 2.5" stays in its sentence.
	 * Empty input gives an empty response.
	 */
	public String processLanguage(String input) {
		String response = "";
		
		// The delimiter is any run of '?', '!' or a '.' not followed by a digit. "add a cube width
		// 2.5. list all objects" gives two sentences, and 2.5 stays intact.
		Scanner sentenseTokenizer = new Scanner(input).useDelimiter("([?!]|\\.(?!\\d))+");
		while (sentenseTokenizer.hasNext()) {
			String sentense = sentenseTokenizer.next();
			
			// Splits on spaces and commas only. Other punctuation stays attached to the word, and
			// words are lowercased so table lookups match.
			StringTokenizer wordTokenizer = new StringTokenizer(sentense, " ,");
			Vector <String> tokens = new Vector <String> ();
			while (wordTokenizer.hasMoreTokens()) {
				String token = wordTokenizer.nextToken();
				token = token.replace("\n", "");
				token = token.replace("\r", "");
				token = token.toLowerCase();
				tokens.addElement(token);
			}
			
			// Find Best Command Match...
			int bestCommandScore = 0;
			// Stays null when no keyword list scores above 0, which leads to the "didn't
			// understand" reply.
			Vector <String> bestCommandWords = null;
			String bestCommandFunction = null;
			for (Map.Entry<Vector<String>, String> commandSet : aLICommands.entrySet()) {
		         Vector<String>  commandWords = commandSet.getKey();
		         String commandFunction = commandSet.getValue();
		         
		         // Counts, over every command word and every token, each pair that matches after
		         // synonym replacement. Tracing "how many cubes are there": sceneCubeCount scores
		         // 4 (how, many, cubes, there), while sceneObjectCount scores only 3.
		         int matchScore = 0;
		         for(int i=0; i<commandWords.size(); i++) {
		        	 String currWord = commandWords.elementAt(i);
		        	 
				    for (int t=0; t<tokens.size(); t++) {
				    	String token = tokens.elementAt(t);
				    	
						for (Map.Entry<String, String> altWordSet : wordAlternates.entrySet()) {
					         String altWord = altWordSet.getKey();
					         String mainWord = altWordSet.getValue();
					         
					         if(token.equals(altWord)) {
					        	 // A synonym that is itself the command word is not replaced. "is"
					        	 // stays "is" while scoring the "where is location of" list, but
					        	 // becomes "are" against "are any object selected".
					        	 if(!token.equals(currWord)) {
					        		 token = mainWord;
					        	 }
					         }
						}
						
						if(currWord.equals(token)) {
							matchScore++;
						}
				    }
		         }
		         
		         // Strictly greater, so on a tie the list met first in HashMap iteration order
		         // wins.
		         if(matchScore > bestCommandScore) {
		        	 bestCommandScore = matchScore;
		        	 bestCommandWords = commandWords;
		        	 bestCommandFunction = commandFunction;
		         }
			}
			
			// Process Probable Command...
			boolean consumed = false;
			// Each handler sets consumed only when it produced an answer. Handlers that need an
			// object id or a shape word leave it false when that is missing, so the sentence falls
			// through to the "didn't understand" reply.
			if(bestCommandFunction!= null) {
				
				if(bestCommandFunction.equals("sceneObjectCount")) {
					Scene scene = window.getScene();
					int count = scene.getObjects().size();
					// Answers from several sentences are joined with no separator, so each answer
					// ends with its own period.
					response += "There are " + count + " objects.";
					consumed = true;
				}
				
				// One line per object, numbered by its scene id. When an object is of several
				// listed types the later test wins, and the type is empty when none matches.
				if(bestCommandFunction.equals("listObjects")) {
					Scene scene = window.getScene();
					Vector <ObjectInfo> objects = scene.getObjects();
					for (int i=0; i<objects.size(); i++) {
						ObjectInfo info = objects.elementAt(i);
						
						String type = "";
						if(info.getObject() instanceof Cube) {
							type = "Cube";
						}
						if(info.getObject() instanceof Cylinder) {
							type = "Cylinder";
						}
						if(info.getObject() instanceof Sphere) {
							type = "Sphere";
						}
						if(info.getObject() instanceof Curve) {
							type = "Curve";
						}
						if(info.getObject() instanceof Light) {
							type = "Light";
						}
						if(info.getObject() instanceof Mesh) {
							type = "Mesh";
						}
						if(i>0) {
							response += "\n";	
						}	
						response += "Object " + info.getId() + " is a " + type;
					}
					consumed = true;
				}

				if(bestCommandFunction.equals("sceneCubeCount")) {
					Scene scene = window.getScene();
					Vector <ObjectInfo> objects = scene.getObjects();
					int count = 0;
					for (int i=0; i<objects.size(); i++) {
						ObjectInfo info = objects.elementAt(i);
						if(info.getObject()!=null) {
							if(info.getObject() instanceof Cube) {
								count++;
							}
						}
					}
					// Singular only for exactly 1. Zero and larger counts use "There are ...
					// cubes." The curve, mesh and collision counts below follow the same rule.
					if(count==1) {
						response += "There is " + count  + " cube.";
					} else {
						response += "There are " + count  + " cubes.";
					}
					consumed = true;
				}

				if(bestCommandFunction.equals("sceneCurvesCount")) {
					Scene scene = window.getScene();
					Vector <ObjectInfo> objects = scene.getObjects();
					int count = 0;
					for (int i=0; i<objects.size(); i++) {
						ObjectInfo info = objects.elementAt(i);
						if(info.getObject()!=null) {
							if(info.getObject() instanceof Curve) {
								count++;
							}
						}
					}
					if(count == 1) {
						response += "There is " + count  + " curve.";
					} else {
						response += "There are " + count  + " curves.";
					}
					consumed = true;
				}

				if(bestCommandFunction.equals("sceneMeshesCount")) {
					Scene scene = window.getScene();
					Vector <ObjectInfo> objects = scene.getObjects();
					int count = 0;
					for (int i=0; i<objects.size(); i++) {
						ObjectInfo info = objects.elementAt(i);
						if(info.getObject()!=null) {
							if(info.getObject() instanceof Mesh) {
								count++;
							}
						}
					}
					if(count == 1) {
						response += "There is " + count  + " mesh.";	
					} else {
						response += "There are " + count  + " meshes.";
					}
					consumed = true;
				}


				if(bestCommandFunction.equals("getObjectCenter")) {
					// Reads the first integer after "object". In "get object center 4" the tokens
					// are get, object, center, 4, so the scan starts at "object" and returns 4.
					// Without a number it returns -1 and the sentence is not consumed.
					int objectId = getProbableIntegerForToken("object", "center",  tokens, wordAlternates, -1);
					if(objectId>-1) {
						ObjectInfo objectInfo = window.getScene().getObject(objectId);
						if(objectInfo == null) {
							response += "There is no object " + objectId + ".";
						} else {
							// The centre of the object's bounds after its placement in the scene
							// is applied.
							response += "The center of object " + objectId + " is " + objectInfo.getTranslatedBounds().getCenter() + ".";
						}
						consumed = true;
					}
				}


				if(bestCommandFunction.equals("objectsCollide")) {
					// Counts unordered pairs, each tested once because j starts after i. Three
					// objects whose boxes all overlap give 3 collisions. Only bounding boxes are
					// compared, not actual shapes.
					int count = 0;
					Scene scene = window.getScene();
					Vector <ObjectInfo> objects = scene.getObjects();
					for (int i=0; i<objects.size(); i++) {
						ObjectInfo info = objects.elementAt(i);
						BoundingBox bounds = info.getTranslatedBounds();
						for (int j=i+1; j<objects.size(); j++) {
							if(bounds.intersects(objects.elementAt(j).getTranslatedBounds())) {
								count++;
							}
						}
					}
					if(count == 1) {
						response += "There is " + count  + " collision.";
					} else {
						response += "There are " + count  + " collisions.";
					}
					consumed = true;
				}


				if(bestCommandFunction.equals("locateObject")) {
					int objectId = getProbableIntegerForToken("object", "locate",  tokens, wordAlternates, -1);
					if(objectId>-1) {
						Scene scene = window.getScene();
						ObjectInfo objectInfo = scene.getObject(objectId);
						if(objectInfo == null) {
							response += "There is no object " + objectId + ".";
						} else {
							// The position of the object's coordinate system origin, which can
							// differ from the centre reported by getObjectCenter.
							response += "Object " + objectId + " is at " + objectInfo.getCoords().getOrigin() + ".";
						}
						consumed = true;
					}
				}


				if(bestCommandFunction.equals("listObjectPoints")) {
					// In "list points for object 7" the anchor "points" comes before "object",
					// which selects the "object" at index 3, and the number after it is 7.
					int objectId = getProbableIntegerForToken("object", "points",  tokens, wordAlternates, -1);
					if(objectId>-1) {
						Scene scene = window.getScene();
						ObjectInfo objectInfo = scene.getObject(objectId);
						if(objectInfo == null) {
							response += "There is no object " + objectId + ".";
						} else {
							// Curves list their own vertices; other objects those of their triangle mesh.
							Object3D obj = objectInfo.getObject();
							// Objects that report they can be converted are turned into triangle
							// meshes with tolerance 0.05, so shapes such as cubes and spheres also
							// list vertices, edges and faces. This happens on every request and
							// produces a new object each time.
							if(obj.canConvertToTriangleMesh() != 0) {
								obj = obj.convertToTriangleMesh(0.05);
							}
							MeshVertex[] vertices = new MeshVertex[0];
							if(obj instanceof TriangleMesh) {
								vertices = ((TriangleMesh)obj).getVertices();
							}
							if(obj instanceof Curve) {
								vertices = ((Curve)obj).getVertices();
							}
							// Vertices are stored in object space, so each is mapped through the
							// object's local-to-world matrix before printing.
							Mat4 toWorld = objectInfo.getCoords().fromLocal();
							for (int i=0; i<vertices.length; i++) {
								if(i>0) {
									response += "\n";
								}
								response += toWorld.times(vertices[i].r);
							}
							// Reached when the object is neither a triangle mesh after conversion
							// nor a curve, or has zero vertices.
							if(vertices.length == 0) {
								response += "Object " + objectId + " has no points.";
							}
						}
						consumed = true;
					}
				}


				if(bestCommandFunction.equals("listObjectEdges")) {
					int objectId = getProbableIntegerForToken("object", "edges",  tokens, wordAlternates, -1);
					if(objectId>-1) {
						ObjectInfo objectInfo = window.getScene().getObject(objectId);
						if(objectInfo == null) {
							response += "There is no object " + objectId + ".";
						} else {
							Object3D obj = objectInfo.getObject();
							if(obj.canConvertToTriangleMesh() != 0) {
								obj = obj.convertToTriangleMesh(0.05);
							}
							Vector <String> edges = new Vector <String>();
							if(obj instanceof TriangleMesh) {
								TriangleMesh.Edge[] meshEdges = ((TriangleMesh)obj).getEdges();
								for (int i=0; i<meshEdges.length; i++) {
									edges.addElement("(" + meshEdges[i].v1 + ", " + meshEdges[i].v2 + ")");
								}
							}
							if(obj instanceof Curve) {
								// A curve's edges are drawn as consecutive vertex index pairs, so
								// 4 vertices give (0, 1), (1, 2), (2, 3).
								int count = ((Curve)obj).getVertices().length;
								for (int i=1; i<count; i++) {
									edges.addElement("(" + (i-1) + ", " + i + ")");
								}
							}
							// With no edges, join yields an empty string and only the "no edges"
							// sentence is added.
							response += String.join("\n", edges);
							if(edges.size() == 0) {
								response += "Object " + objectId + " has no edges.";
							}
						}
						consumed = true;
					}
				}

				if(bestCommandFunction.equals("listObjectFaces")) {
					int objectId = getProbableIntegerForToken("object", "faces",  tokens, wordAlternates, -1);
					if(objectId>-1) {
						ObjectInfo objectInfo = window.getScene().getObject(objectId);
						if(objectInfo == null) {
							response += "There is no object " + objectId + ".";
						} else {
							Object3D obj = objectInfo.getObject();
							if(obj.canConvertToTriangleMesh() != 0) {
								obj = obj.convertToTriangleMesh(0.05);
							}
							int[][] faces = new int[0][];
							if(obj instanceof TriangleMesh) {
								faces = ((TriangleMesh)obj).getFaces();
							}
							for (int i=0; i<faces.length; i++) {
								if(i>0) {
									response += "\n";
								}
								// Each face row is printed as its first three vertex indices.
								response += "(" + faces[i][0] + ", " + faces[i][1] + ", " + faces[i][2] + ")";
							}
							if(faces.length == 0) {
								response += "Object " + objectId + " has no faces.";
							}
						}
						consumed = true;
					}
				}

				if(bestCommandFunction.equals("addCube")) {
					// The shape word itself must appear. A sentence that wins this list only
					// through "add a ... to scene" and names another shape is not consumed.
					if(tokens.contains("cube")) {
						
						// Scale
						double width = 1.0;
						double height = 1.0;
						double depth = 1.0;
						
						// Location
						double locX = 0.0;
						double locY = 0.0;
						double locZ = 0.0;
						
						// Each size and position is the first number after its keyword, with its
						// default kept when the keyword is absent. In "add a cube width 2 height 3
						// at x 5" this gives width 2, height 3, depth 1, x 5, y 0 and z 0.
						width = getProbableDoubleForToken("width", "cube", tokens, wordAlternates, width);
						height = getProbableDoubleForToken("height", "cube", tokens, wordAlternates, height);
						depth = getProbableDoubleForToken("depth", "cube", tokens, wordAlternates, depth);
						locX = getProbableDoubleForToken("x", "cube", tokens, wordAlternates, locX);
						locY = getProbableDoubleForToken("y", "cube", tokens, wordAlternates, locY);
						locZ = getProbableDoubleForToken("z", "cube", tokens, wordAlternates, locZ);
						
						Cube addCube = new Cube(width, height, depth);
						CoordinateSystem cs = new CoordinateSystem();
						Vec3 origin = new Vec3(locX, locY, locZ);
						cs.setOrigin(origin);
	
						ObjectInfo cubeInfo = new ObjectInfo(addCube, cs, "Cube");
						
						// A new undo record is passed to the window along with the object. The
						// image is then redrawn so the new object shows at once.
						UndoRecord undo = new UndoRecord(window, false);
						window.addObject(cubeInfo, undo);
						window.updateImage();
						
						response += "A cube has been added.";
						consumed = true;
					}
				}

				if(bestCommandFunction.equals("addSphere")) {
					
					if(tokens.contains("sphere")) {
						// Scale
						double width = 1.0;
						double height = 1.0;
						double depth = 1.0;
						
						// Location
						double locX = 0.0;
						double locY = 0.0;
						double locZ = 0.0;
						
						// Sizes and position are read exactly as for the cube, keyed on the same
						// words.
						width = getProbableDoubleForToken("width", "cube", tokens, wordAlternates, width);
						height = getProbableDoubleForToken("height", "cube", tokens, wordAlternates, height);
						depth = getProbableDoubleForToken("depth", "cube", tokens, wordAlternates, depth);
						locX = getProbableDoubleForToken("x", "cube", tokens, wordAlternates, locX);
						locY = getProbableDoubleForToken("y", "cube", tokens, wordAlternates, locY);
						locZ = getProbableDoubleForToken("z", "cube", tokens, wordAlternates, locZ);
						
						// The three sizes are doubled before reaching the Sphere constructor, so
						// "width 1.5" passes 3.0.
						Sphere addSphere = new Sphere(width*2.0, height*2.0, depth*2.0);
						CoordinateSystem cs = new CoordinateSystem();
						Vec3 origin = new Vec3(locX, locY, locZ);
						cs.setOrigin(origin);
	
						ObjectInfo sphereInfo = new ObjectInfo(addSphere, cs, "Sphere");
						
						UndoRecord undo = new UndoRecord(window, false);
						window.addObject(sphereInfo, undo);
						window.updateImage();
						
						response += "A sphere has been added.";
						consumed = true;
					}
				}

				if(bestCommandFunction.equals("addCylinder")) {
					if(tokens.contains("cylinder")) {
						// Scale
						double width = 1.0;
						double height = 1.0;
						double depth = 1.0;
						
						// Location
						double locX = 0.0;
						double locY = 0.0;
						double locZ = 0.0;
						
						width = getProbableDoubleForToken("width", "cube", tokens, wordAlternates, width);
						height = getProbableDoubleForToken("height", "cube", tokens, wordAlternates, height);
						depth = getProbableDoubleForToken("depth", "cube", tokens, wordAlternates, depth);
						locX = getProbableDoubleForToken("x", "cube", tokens, wordAlternates, locX);
						locY = getProbableDoubleForToken("y", "cube", tokens, wordAlternates, locY);
						locZ = getProbableDoubleForToken("z", "cube", tokens, wordAlternates, locZ);
						
						// Only height and width reach the Cylinder constructor: height first, then
						// width twice, then 1.0.
						Cylinder addCylinder = new Cylinder(height,  width, width, 1.0);
						CoordinateSystem cs = new CoordinateSystem();
						Vec3 origin = new Vec3(locX, locY, locZ);
						cs.setOrigin(origin);
	
						ObjectInfo cylInfo = new ObjectInfo(addCylinder, cs, "Cylinder");
						
						UndoRecord undo = new UndoRecord(window, false);
						window.addObject(cylInfo, undo);
						window.updateImage();
						
						response += "A cylinder has been added.";
						consumed = true;
					}
				}

				if(bestCommandFunction.equals("addMesh")) {
					if(tokens.contains("mesh")) {
						// Same keyword scheme as the cube, with "mesh" as the anchor word.
						double width = getProbableDoubleForToken("width", "mesh", tokens, wordAlternates, 1.0);
						double height = getProbableDoubleForToken("height", "mesh", tokens, wordAlternates, 1.0);
						double depth = getProbableDoubleForToken("depth", "mesh", tokens, wordAlternates, 1.0);
						double locX = getProbableDoubleForToken("x", "mesh", tokens, wordAlternates, 0.0);
						double locY = getProbableDoubleForToken("y", "mesh", tokens, wordAlternates, 0.0);
						double locZ = getProbableDoubleForToken("z", "mesh", tokens, wordAlternates, 0.0);
						
						// A box centred on its origin, like the cube.
						TriangleMesh addMesh = Cube.box(width, height, depth);
						CoordinateSystem cs = new CoordinateSystem();
						cs.setOrigin(new Vec3(locX, locY, locZ));
						
						ObjectInfo meshInfo = new ObjectInfo(addMesh, cs, "Mesh");
						
						UndoRecord undo = new UndoRecord(window, false);
						window.addObject(meshInfo, undo);
						window.updateImage();
						
						response += "A mesh has been added.";
						consumed = true;
					}
				}

				if(bestCommandFunction.equals("isObjectSelected")) {
					response += "Sorry.";
					consumed = true;
				}
				
				// Dispatches a closing event to the terminal frame. This runs the windowClosing
				// listener that restores the main window's bounds, and leaves the frame to its own
				// close operation.
				if(bestCommandFunction.equals("exit")) {
					System.out.println("Exit");
					terminalFrame.dispatchEvent(new WindowEvent(terminalFrame, WindowEvent.WINDOW_CLOSING));
					response += "Exiting Language Terminal.";
					consumed = true;
				}
				
				if(bestCommandFunction.equals("helpCommand")) {
					response += intro;
					consumed = true;
				}
			}
			
			// Set per sentence, so one sentence that is understood and one that is not in the same
			// input each get their own reply.
			if(consumed == false) {
				response += "Sorry, I didn't understand your request.";
			}
			
		}
		
		return response;
	}
	
	/**
	 * Returns the first value that Double.parseDouble accepts, found at or after the chosen
	 * occurrence of target, or df when target is absent or no number follows. The search runs to
	 * the end of the sentence, so in "width height 3" width also reads 3. Tokens such as "NaN" or
	 * "1e3" are also accepted by the parser.
	 */
	public double getProbableDoubleForToken(String target, String anchor, Vector <String>  tokens, HashMap<String,String> wordAlternates, double df) {
		double value = df;
		
		int targetIndex = -1;
		int anchorIndex = -1;
		
		// Synonyms are applied first, so a target or anchor is compared in its mapped form. A
		// target or anchor that is itself a synonym key never matches.
		for (int i=0; i<tokens.size(); i++) {
			String currToken = tokens.elementAt(i);
			
			for (Map.Entry<String, String> altWordSet : wordAlternates.entrySet()) {
		         String altWord = altWordSet.getKey();
		         String mainWord = altWordSet.getValue();
		         
		         if(currToken.equals(altWord)) {
		        	 currToken = mainWord;
		         }
			}
			
			if(currToken.equals(anchor)) {
				anchorIndex = i;
			}
			
			// Choosing the occurrence: before any anchor the latest target wins, and after an
			// anchor the first target that follows it wins. For tokens x, 1, cube, x, 4, x, 9 with
			// target "x" and anchor "cube", index 3 is chosen and the value is 4.
			if(currToken.equals(target)) {
				if(anchorIndex > -1 && targetIndex > -1) {
					if(i <= targetIndex) {
						targetIndex = i;
					}
				} else {
					targetIndex = i;
				}
				
				// Moves the target forward when a newer anchor has appeared since the stored
				// target. A target later than both is then left alone.
				if(anchorIndex > -1 && targetIndex > -1) {
					if(anchorIndex > targetIndex) {
						targetIndex = i;
					}
				}
			}
		}
	
		if(targetIndex > -1) {
			
			for (int i=targetIndex; i<tokens.size(); i++) {
				String currToken = tokens.elementAt(i);
				if(isValidDouble(currToken) == true) {
					value = Double.parseDouble(currToken);
					// Pushes the loop index past the end so that the first number found is kept.
					i = tokens.size();
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Null and empty strings are rejected before parsing, so the try block sees only non-empty
	 * text.
	 */
	public static boolean isValidDouble(String str) {
		  if (str == null || str.isEmpty()) {
		    return false;
		  }
		  try {
		    Double.parseDouble(str);
		    return true;
		  } catch (NumberFormatException e) {
		    return false;
		  }
	}
	
	/**
	 * Same occurrence rule as getProbableDoubleForToken, but the value must parse as an int. "3.5"
	 * is passed over, and "-2" is returned as -2, which the callers treat like no id because they
	 * require a value above -1.
	 */
	public int getProbableIntegerForToken(String target, String anchor, Vector <String>  tokens, HashMap<String,String> wordAlternates, int df) {
		int value = df;
		
		int targetIndex = -1;
		int anchorIndex = -1;
		
		for (int i=0; i<tokens.size(); i++) {
			String currToken = tokens.elementAt(i);
			
			for (Map.Entry<String, String> altWordSet : wordAlternates.entrySet()) {
		         String altWord = altWordSet.getKey();
		         String mainWord = altWordSet.getValue();
		         
		         if(currToken.equals(altWord)) {
		        	 currToken = mainWord;
		         }
			}
			
			if(currToken.equals(anchor)) {
				anchorIndex = i;
			}
			
			if(currToken.equals(target)) {
				if(anchorIndex > -1 && targetIndex > -1) {
					if(i <= targetIndex) {
						targetIndex = i;
					}
				} else {
					targetIndex = i;
				}
				
				if(anchorIndex > -1 && targetIndex > -1) {
					if(anchorIndex > targetIndex) {
						targetIndex = i;
					}
				}
			}
		}
	
		if(targetIndex > -1) {
			
			for (int i=targetIndex; i<tokens.size(); i++) {
				String currToken = tokens.elementAt(i);
				if(isValidInteger(currToken) == true) {
					value = Integer.parseInt(currToken);
					i = tokens.size();
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Rejects null and empty strings, decimals and numbers outside the int range, since
	 * Integer.parseInt throws for all of them.
	 */
	public static boolean isValidInteger(String str) {
		  if (str == null || str.isEmpty()) {
		    return false;
		  }
		  try {
		    Integer.parseInt(str);
		    return true;
		  } catch (NumberFormatException e) {
		    return false;
		  }
		}
	
	/**
	 * Builds and shows the terminal frame. The footer check boxes are assigned here, so the Enter
	 * handler, which reads them, exists only after this call, and terminalFrame is what exit
	 * closes. Local models are loaded at the end, once the frame is visible.
	 */
	public void displayTerminal() {
		terminalFrame = new JFrame();
		terminalFrame.setTitle("Language Terminal");
		
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		
	    ImageIcon iconImage = new ImageIcon(this.getClass().getResource("/brinetro/Icons/favicon-32x32.png"));
	    terminalFrame.setIconImage(iconImage.getImage());
	    
	    
	    // Restores the main window's bounds only when both prevBounds and window are set.
	    terminalFrame.addWindowListener(new WindowAdapter() {
	        @Override
	        public void windowClosing(WindowEvent e) {
	        	// Restore the main window's previous bounds
	        	if(prevBounds!=null) {
	        		if(window!=null) {
	        			window.setBounds(prevBounds);
	        		}
	        	}
	        }
	      });
	    
	    JTextArea textArea = new JTextArea("");
	
	    // Indeterminate bar shown from the moment Enter is pressed until the worker thread
	    // finishes.
	    JProgressBar spinner = new JProgressBar();
	    spinner.setIndeterminate(true);
	    spinner.setVisible(false);

		JTextArea contextWindowTextArea = new JTextArea("");
		
		textArea.setFont(new Font("SansSerif",  Font.PLAIN, 16));
		textArea.setLineWrap(true);
		textArea.setMargin(new Insets(4, 4, 4, 4));
		
		contextWindowTextArea.setFont(new Font("SansSerif",  Font.PLAIN, 16));
		contextWindowTextArea.setLineWrap(true);
		contextWindowTextArea.setMargin(new Insets(4, 4, 4, 4));

	    LineNumberingTextArea lineNumberingTextArea = new LineNumberingTextArea(textArea);
	    lineNumberingTextArea.setFont(new Font("SansSerif",  Font.PLAIN, 16));
	    lineNumberingTextArea.setMargin(new Insets(4, 6, 4, 6));
	    lineNumberingTextArea.setForeground(new Color(200,200,200));
	    lineNumberingTextArea.setBackground(new Color(255,255,255));
	    
	    
	    LineNumberingTextArea contextWindowLineNumberingTextArea = new LineNumberingTextArea(contextWindowTextArea);
	    contextWindowLineNumberingTextArea.setFont(new Font("SansSerif",  Font.PLAIN, 16));
	    contextWindowLineNumberingTextArea.setMargin(new Insets(4, 6, 4, 6));
	    contextWindowLineNumberingTextArea.setForeground(new Color(200,200,200));
	    contextWindowLineNumberingTextArea.setBackground(new Color(255,255,255));
	    
	    
		// Create a scroll pane for the text area
		JScrollPane textScrollPane = new JScrollPane(textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		JScrollPane contextWindowScrollPane = new JScrollPane(contextWindowTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		// Line numbers are shown beside the text as the scroll pane's row header, so they scroll
		// with it.
		textScrollPane.setRowHeaderView(lineNumberingTextArea);
		contextWindowScrollPane.setRowHeaderView(contextWindowLineNumberingTextArea);
	    
	    String[] items = new String[0];
	    JList<String> list = new JList<>(items);

	    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); // Allow single selection

	    // Create a scroll pane for the list
	    JScrollPane listScrollPane = new JScrollPane(list);

	    // Add a listener to be notified of selection changes
	    list.addListSelectionListener(new ListSelectionListener() {
	      @Override
	      public void valueChanged(ListSelectionEvent e) {
	        if (!e.getValueIsAdjusting()) {
	          String selected = list.getSelectedValue();
	          System.out.println("Selected: " + selected);
	        }
	      }
	    });
	    
	    
	    textArea.getDocument().addDocumentListener(new DocumentListener() {
	        @Override
	        public void insertUpdate(DocumentEvent documentEvent) {

	        }

	        @Override
	        public void removeUpdate(DocumentEvent documentEvent) {

	        }

	        @Override
	        public void changedUpdate(DocumentEvent documentEvent) {

	        }
	    });
	    
	    // Enter starts a worker thread so network chat calls do not block key handling. Typing is
	    // disabled until the reply is appended. The terminal and the scene are changed on the event
	    // thread only.
	    textArea.addKeyListener(new KeyAdapter() {
	        @Override
	        public void keyPressed(KeyEvent e) {
	        	
	        	if (e.getKeyCode() == KeyEvent.VK_ENTER) {
	        		// Enter adds no newline of its own: the reply starts on the next line.
	        		e.consume();
	        		
	        		// The thread reads the text, works out the last line and sends it to the
	        		// chosen responders. Network calls block only this thread.
	        		Thread thread = new Thread() {
	        			  public void run() {
	
	        				  // A one-element array lets the lambda run on the event thread hand
	        				  // the text back, because invokeAndWait returns nothing and locals
	        				  // captured by lambdas cannot be reassigned.
	        				  String text[] = new String[1];
	        				  onEventThread(() -> {
	        				  textArea.setEnabled(false);
					          spinner.setVisible(true);
					          text[0] = textArea.getText();
	        				  });
					          
					          // Newlines at the end are not part of the input.
					          String textContent = text[0].replaceAll("\n+$", "");
					          // Input of one character or less after trimming is ignored, but the
					          // text area is still re-enabled below.
					          if(textContent.length()>1) {

					        	  int inputStartIndex = 0;
					        	  // Searches backwards for the last newline (char 10). With text
					        	  // "ADS: There are 2 objects.\nlist all objects" the input
					        	  // becomes "list all objects". Without a newline the whole text
					        	  // is used.
					        	  for(int i=textContent.length()-1; i>=0; i--) {
					        		  int currChar = textContent.charAt(i);
					        		  if(currChar == 10) {
					        			  inputStartIndex = i;
					        			  i = -1;
					        		  }
					        	  }
					          
					        	  // Only the last line, the one just typed, is sent.
					        	  String inputString = textContent.substring(inputStartIndex).replace("\n", "");
					        	  System.out.println("Input: " + inputString);
					          
						      // The built-in command reply is given only when ADS is ticked and
						      // LLM is not. It runs on the event thread because it can change the
						      // scene and close the frame.
						      if(adsCheck.isSelected() == true && openAIGptCheck.isSelected() == false) {
						    	  onEventThread(() -> {
						    	  String result = processLanguage(inputString); 
								  textArea.append("\nADS: " + result + "\n");
								  textArea.setCaretPosition(textArea.getText().length());
						    	  });
						      }
						      
					          // Exactly one model source is used, chosen by selectedLLMModel's
					          // vendor code. The N/A entry (-1) or a null selection gives "No LLM
					          // Available."
					          if(openAIGptCheck.isSelected() == true) {
					        	  
					        	  if(selectedLLMModel!=null && selectedLLMModel.vendor ==100) {
					        		  
					        		try {
										OllamaClient ollamaClient = new OllamaClient();
										
						                // Each request sends a fixed system message and the single
						                // input line, so no earlier conversation is included.
						                List<OllamaClient.ChatMessage> messages = List.of(new OllamaClient.ChatMessage("system", "You are a helpful assistant."),
						                        new OllamaClient.ChatMessage("user", inputString));
										String result  = ollamaClient.chat(selectedLLMModel.name, messages);
										onEventThread(() -> {
										textArea.append("\nGPT (OOlama): " + result + "\n");
										textArea.setCaretPosition(textArea.getText().length());
										textArea.requestFocusInWindow();
										});
										
									} catch (Exception e1) {
									}

					        	  } else if(selectedLLMModel!=null && selectedLLMModel.vendor==200) {
							    	  System.out.println("input " + inputString);
							    	  String gptResult = OpenAI.chatGPT(inputString);
									  onEventThread(() -> {
									  textArea.append("\nGPT (OpenAI): " + gptResult + "\n");
									  textArea.setCaretPosition(textArea.getText().length());
									  textArea.requestFocusInWindow();
									  });
					        	  }  else if(selectedLLMModel!=null && selectedLLMModel.vendor==300) {
					        		  try {
										LMStudioClient lmStudioClient = new LMStudioClient();
										
										String response = lmStudioClient.chat(selectedLLMModel.name, inputString);
										
										onEventThread(() -> {
										textArea.append("\nGPT (LM Studio): " + response + "\n");
										textArea.setCaretPosition(textArea.getText().length());
										textArea.requestFocusInWindow();
										});
									} catch (Exception e1) {
									}
					        	  } else {
					        		  onEventThread(() -> {
					        		  textArea.append("\nNo LLM Available. ");
					        		  textArea.setCaretPosition(textArea.getText().length());
					        		  });

					        	  }
					        	  
							      if(adsCheck.isSelected() == true) {
							    	  
									  
							      }
					          }

					          if(armaGptCheck!=null && armaGptCheck.isSelected() == true) {
					        	  String result = OpenAI.proxyChatGPT(inputString);
					    		  onEventThread(() -> {
					    		  textArea.append("\n" + result);
					    		  textArea.setCaretPosition(textArea.getText().length());
					    		  });
					          }
					          
					        }
					          
					          // Runs after every path, including ignored input, so typing is
					          // re-enabled and the spinner hidden once all replies have been
					          // appended.
					          onEventThread(() -> {
			                  textArea.setEnabled(true);
			                  textArea.requestFocusInWindow();
					          spinner.setVisible(false);
					          });
	        			  }

	        	};
	        	thread.start();
	        }
	        
	        }
	      });
	    

	    JTabbedPane tabbedPane = new JTabbedPane();
	    
	    tabbedPane.addTab("Text", iconImage, textScrollPane, "Text Input");
	    tabbedPane.addTab("Context Window", iconImage, contextWindowScrollPane, "Context Window");
	    tabbedPane.addTab("Goals", iconImage, list, "Goals");
	  
	    terminalFrame.add(tabbedPane, BorderLayout.CENTER);

		// Footer Panel
		JPanel footerPanel = new JPanel();
		footerPanel.setBorder(new EmptyBorder(0,0,0,0));
		footerPanel.setLayout(new FlowLayout()); 
		footerPanel.setSize(dim.width,  39);
		footerPanel.setPreferredSize(new Dimension(dim.width,  39));
		footerPanel.setBackground(new Color(220,220,220));
		
		// Ticked at start, so built-in commands answer until LLM is ticked.
		adsCheck = new JCheckBox("ADS", true);
		adsCheck.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
			}
		});
		footerPanel.add(adsCheck);
		
		openAIGptCheck = new JCheckBox("LLM");
		openAIGptCheck.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
			}
		});
		footerPanel.add(openAIGptCheck);

		String[] llmOptions = { "Option 1", "Option 2", "Option 3" };
		// Built on llmModels itself. The N/A entry is appended to that vector after construction,
		// and initLLMs later appends to it as well.
		JComboBox<LLMModel> llmChoiceComboBox = new JComboBox<>(llmModels);
		
		LLMModel noModel = new LLMModel();
		noModel.name = "N/A";
		noModel.vendor=-1;
		llmModels.addElement(noModel);
		// Every combo box choice replaces selectedLLMModel, including N/A, which makes the LLM
		// path answer "No LLM Available."
		llmChoiceComboBox.addActionListener(e -> {
	         LLMModel selected = (LLMModel) llmChoiceComboBox.getSelectedItem();
	         System.out.println("Selected: " + selected);
	         selectedLLMModel = selected;
	    });
		footerPanel.add(llmChoiceComboBox);

		openAIKeyButton = new JButton("OpenAI API KEY");
		openAIKeyButton.setOpaque(true);
		openAIKeyButton.setBackground(new Color(0.97f, 0.97f, 0.97f));
		openAIKeyButton.setFocusPainted(false);

		  openAIKeyButton.setRolloverEnabled(false);
		  openAIKeyButton.setContentAreaFilled(false);
		  
		  Font font = openAIKeyButton.getFont();
		  font = new Font( font.getName(), font.getStyle(), 12 );
		  openAIKeyButton.setFont(font);
		  
		  openAIKeyButton.setBorder(new RoundedBorder(4, new Color(0.44f,0.44f,0.44f)));
		  
		
		openAIKeyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	OpenAI.promptForAPIKEY();
            }
        });
		footerPanel.add(openAIKeyButton);
		
		loadButton = new JButton("Load");
		loadButton.setOpaque(true);
		loadButton.setBackground(new Color(0.97f, 0.97f, 0.97f));
		loadButton.setFocusPainted(false);

		  loadButton.setRolloverEnabled(false);
		  loadButton.setContentAreaFilled(false);
		  
		  font = loadButton.getFont();
		  font = new Font( font.getName(), font.getStyle(), 12 );
		  loadButton.setFont(font);
		  
		  loadButton.setBorder(new RoundedBorder(4, new Color(0.44f,0.44f,0.44f)));
		  
		
		loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// Reloads the model list including OpenAI, which the load at startup skips.
            	initLLMs(true);
            }
        });
		footerPanel.add(loadButton);
		spinner.setPreferredSize(new Dimension(60, 14));
		footerPanel.add(spinner);
		
		terminalFrame.add(footerPanel, BorderLayout.SOUTH);
		  

		// Rebuilds the line numbers after every edit, including the replies the worker appends.
		textArea.getDocument().addDocumentListener(new DocumentListener() {
	        @Override
	        public void insertUpdate(DocumentEvent documentEvent) {
	            lineNumberingTextArea.updateLineNumbers();
	        }

	        @Override
	        public void removeUpdate(DocumentEvent documentEvent) {
	            lineNumberingTextArea.updateLineNumbers();
	        }

	        @Override
	        public void changedUpdate(DocumentEvent documentEvent) {
	            lineNumberingTextArea.updateLineNumbers();
	        }
	    });
	    
	    
		Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		
	    Dimension windowDim = new Dimension(screenBounds.width, screenBounds.height);
	    terminalFrame.setBounds(new Rectangle(
	    		screenBounds.width - windowDim.width,
	    		screenBounds.height - windowDim.height,
	    		windowDim.width,
	    		windowDim.height));
	    
	    // The frame is placed against the right edge at one third of the width. On a usable area
	    // 1920 pixels wide it starts at x = 1280 and is 640 wide, with the full height applied
	    // through the preferred size and pack.
	    terminalFrame.setLocation((int)(windowDim.width - windowDim.width/SCREEN_WIDTH_PERCENTAGE), 0);
	    terminalFrame.setPreferredSize(new Dimension((int)(windowDim.width/SCREEN_WIDTH_PERCENTAGE), windowDim.height));
	    
	    //Display the window.
	    terminalFrame.pack();
	    terminalFrame.setVisible(true);
	    
	    // Called after the frame is visible, so the window appears before the local model servers
	    // are queried.
	    initLLMs(false);
	}
	
	
	/**
	 * Runs r on the event thread and waits for it. Enter's worker thread changes the terminal and
	 * the scene only through this.
	 */
	private static void onEventThread(Runnable r) {
		// invokeAndWait throws an Error when called on the event thread itself, so this is meant
		// for worker threads. Checked exceptions from r arrive wrapped and are only printed.
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read-only text area that shows the numbers 1 to n, where n is the number of lines in the
	 * text area it follows. It is refreshed only when updateLineNumbers is called.
	 */
	public class LineNumberingTextArea extends JTextArea {
	    private JTextArea textArea;

	    public LineNumberingTextArea(JTextArea textArea) {
	        this.textArea = textArea;
	        setBackground(Color.LIGHT_GRAY);
	        setEditable(false);
	    }

	    public void updateLineNumbers() {
	        String lineNumbersText = getLineNumbersText();
	        setText(lineNumbersText);
	    }

	    /**
	     * The index of the line holding the document end is the line count minus one. For three
	     * lines the index is 2, so the loop adds 2 and 3 after the fixed 1.
	     */
	    private String getLineNumbersText() {
	        int caretPosition = textArea.getDocument().getLength();
	        Element root = textArea.getDocument().getDefaultRootElement();
	        StringBuilder lineNumbersTextBuilder = new StringBuilder();
	        lineNumbersTextBuilder.append("1").append(System.lineSeparator());
	        for (int elementIndex = 2; elementIndex < root.getElementIndex(caretPosition) + 2; elementIndex++) {
	            lineNumbersTextBuilder.append(elementIndex).append(System.lineSeparator());
	        }
	        return lineNumbersTextBuilder.toString();
	    }
	}

}
