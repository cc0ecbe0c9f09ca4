/*
 * Imports a STEP exchange file into a Scene by reading each "#id=..." statement into a map of
 * parsed entities keyed by id, optionally warning about references to ids that are not defined,
 * and then turning every top-level shape representation into scene objects. Color styling is
 * gathered first and stored as scene metadata under STEP_ENTITY_COLORS, because the representation
 * builders read it back from the scene, so that step must come before any geometry is built. Each
 * representation item is sent by its STEP type to a specialized importer (B-rep, tessellated,
 * curve, surface, CSG, swept disk), recursing for geometric sets and mapped items. Assembly
 * placements from context-dependent representations are then composed onto each object's
 * coordinates, and the results are added to the scene and grouped under a folder named after the
 * file. A per-thread reference to the file being imported lets the toroidal-surface branch hand
 * the whole file to an external triangulator.
 */
package brinetro.translators.step.importer;

import brinetro.BrineTro;
import brinetro.Scene;
import brinetro.math.CoordinateSystem;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.Folder;
import brinetro.object.MeshVertex;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.STEPEntity;
import brinetro.translators.step.model.SweptDiskSolid;
import brinetro.ui.Translate;

import buoy.widget.BFileChooser;
import buoy.widget.BFrame;
import buoy.widget.BStandardDialog;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STEPImporter.java - Principal entrada para importar arquivos STEP no BrineTro.
 * 
 * Esta classe coordena a leitura, parsing, validação e conversão de arquivos STEP
 * para os objetos interno do BrineTro.
 * 
 */
public class STEPImporter 
{
    
    /**
     * When true, importSTEP runs the dangling-reference check before building objects; that check
     * only prints warnings, so the import continues either way.
     */
    private static final boolean ENABLE_VALIDATION = true;
    private static final boolean ENABLE_HEALING = true;
    private static final double TOLERANCE = 1e-6;
    /**
     * Holds the file being imported on this thread, so processSurfaceEntity can give it to the
     * external trimesh fallback without passing it through every call. It is set inside importSTEP
     * and cleared there, or by processSurfaceEntity once the fallback has meshed the file.
     */
    private static final ThreadLocal<File> CURRENT_STEP_FILE = new ThreadLocal<File>();

    /**
     * Every member is static, so the class is never instantiated.
     */
    private STEPImporter() {}

    /**
     * Package-level accessor for the file being imported on the calling thread; it returns null
     * outside importSTEP or once the toroidal fallback has cleared it.
     */
    static File getCurrentStepFile() {
        return CURRENT_STEP_FILE.get();
    }

    /**
     * Importa um arquivo STEP para a cena atual.
     * 
     * @param parent Frame pai para os diálogos
     * @param theScene Cena onde os objetos serão criados
     */

        public static void importFile(BFrame parent, Scene theScene) 
        {
            // Entry point from the UI: asks the user for a file, remembers its directory and runs
            // the import on the calling thread.
            BFileChooser bFileChooser = new BFileChooser(BFileChooser.OPEN_FILE, Translate.text("STEPImporter.chooseFile"));
            
            // Configura tamanho
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // The chooser is sized to the screen minus 400 pixels each way, so a 1920x1080 screen
            // gives a 1520x680 chooser.
            int width = (int)screenSize.getWidth() - 400; 
            int height = (int)screenSize.getHeight() - 400;  

            bFileChooser.getComponent().setPreferredSize(new Dimension(width, height));
            
            // Opens in the last directory the application remembered, when there is one.
            if (BrineTro.getCurrentDirectory() != null)
                bFileChooser.setDirectory(new File(BrineTro.getCurrentDirectory()));
            
            // showDialog returns false when the user cancels, and then nothing is imported.
            if (!bFileChooser.showDialog(parent))
                return;

            File stepFile = bFileChooser.getSelectedFile();
            // The chosen directory is stored so the next file dialog starts there.
            BrineTro.setCurrentDirectory(bFileChooser.getDirectory().getAbsolutePath());
            
            importSTEPWithProgress(stepFile, theScene, parent);
        }
    
    /**
     * Importa STEP diretamente, sem indicador de progresso.
     */
    private static void importSTEPWithProgress(File stepFile, Scene theScene, BFrame parent) 
    {
        importSTEP(stepFile, theScene);
    }
    
    /**
     * Importa um arquivo STEP para o objeto de cena especificado.
     * 
     * @param stepFile Arquivo STEP a ser importado
     * @param theScene Cena onde os objetos serão criados
     */
    public static void importSTEP(File stepFile, Scene theScene) 
    {
        // Set before the try block so that the finally clause clears it even when parsing throws.
        CURRENT_STEP_FILE.set(stepFile);
        
        try 
        {
            STEPImportLogger.log("importSTEP", "starting import for %s", stepFile.getName());

            // The whole file is read and parsed before any object is created, so every later
            // lookup by id sees all entities regardless of their order in the file.
            Map<String, STEPEntity> entities = parseSTEPFile(stepFile);
            
            if (ENABLE_VALIDATION) 
            {
                // Only writes warnings to System.err; missing ids are later skipped wherever a
                // lookup returns null.
                validateSTEPEntities(entities);
            }
            
            // The file name becomes the name of the folder that groups the imported objects.
            processSTEPEntities(entities, theScene, stepFile.getName());

            STEPImportLogger.log("importSTEP", "finished import for %s", stepFile.getName());
        } 
        catch (IOException e) 
        {
            // Read failures show only the exception message to the user.
            showErrorDialog("An error occurred while reading the STEP file: " + e.getMessage());
        }
        catch (Exception e) 
        {
            // Any other failure also prints its stack trace; nothing is rethrown, and objects
            // already added to the scene before the failure stay in it.
            showErrorDialog("An error occurred while importing the STEP file: " + e.getMessage());
            e.printStackTrace();
        } 
        finally 
        {
            // Removing the value keeps a later import on the same thread, such as the UI thread,
            // from seeing a stale file.
            CURRENT_STEP_FILE.remove();
        }
    }
    
    /**
     * Analisa o arquivo STEP e extrai todas as entidades.
     */
    private static Map<String, STEPEntity> parseSTEPFile(File stepFile) throws IOException 
    {
        // Primeiro, extrair strings brutas de entidades

        Map<String, String> rawEntities = new HashMap<>();
        
        // First pass: collects each statement's id and body text without parsing it.
        try (BufferedReader reader = new BufferedReader(new FileReader(stepFile))) 
        {
            String line;
            StringBuilder currentEntity = new StringBuilder();
            int lineNum = 0;
            
            // A statement may span several lines; each trimmed line is appended with no separator
            // until a line ending in ';' closes the statement.
            while ((line = reader.readLine()) != null) 
            {
                lineNum++;
                // Leading and trailing whitespace is dropped and blank lines are skipped, so they
                // never split or end a statement.
                line = line.trim();
                
                if (line.isEmpty()) continue;
                
                currentEntity.append(line);
                
                // A line ending in ';' completes the buffered statement, whether or not it is an
                // entity instance.
                if (line.endsWith(";")) 
                {
                    String entityStr = currentEntity.toString();
                    
                    // Only instance statements starting with '#' are kept; header and section
                    // statements such as HEADER; or DATA; are dropped here but still reset the
                    // buffer below.
                    if (entityStr.startsWith("#")) 
                    {
                        // The id is everything before the first '='; for
                        // "#12=CARTESIAN_POINT('',(0.,0.,0.));" that gives id "#12" and content
                        // "CARTESIAN_POINT('',(0.,0.,0.))" once the final ';' is cut off.
                        int equalIndex = entityStr.indexOf('=');
                        if (equalIndex > 0) 
                        {
                            String id = entityStr.substring(0, equalIndex).trim();
                            String content = entityStr.substring(equalIndex + 1, 
                                                               entityStr.length() - 1).trim();
                            // If an id appears twice, the later statement replaces the earlier
                            // one.
                            rawEntities.put(id, content);
                        }
                    }
                    
                    // A fresh buffer starts the next statement.
                    currentEntity = new StringBuilder();
                }
            }
        }
        
       // Agora, criar objetos STEPEntity
       
        Map<String, STEPEntity> parsedEntities = new HashMap<>();
        
        // Second pass: each stored body is parsed into a STEPEntity under its original id.
        for (Map.Entry<String, String> entry : rawEntities.entrySet()) 
        {
            String id = entry.getKey();
            String content = entry.getValue();
            
            STEPEntity entity = STEPEntity.parse(id, content);
            parsedEntities.put(id, entity);
        }
        
        // HashMap keeps no file order, so every later loop over entities.values() visits entities
        // in hash order rather than in the order they appear in the file.
        return parsedEntities;
    }
    
    /**
     * Valida as entidades STEP para integridade de referências.
     */
    private static void validateSTEPEntities(Map<String, STEPEntity> entities) {
        // Gathers every '#'-prefixed string found in any parameter, including nested lists, into a
        // set so each missing id is reported once.
        Set<String> referencedIds = new HashSet<>();
        
        for (STEPEntity entity : entities.values()) {
            collectReferencedIds(entity, referencedIds);
        }
        
        for (String refId : referencedIds) {
            // An id that is referenced but has no statement is reported and not otherwise handled
            // here.
            if (!entities.containsKey(refId)) {
                System.err.println("Warning: Missing reference to entity " + refId);
            }
        }
    }
    
    /**
     * Processa as entidades STEP e cria objetos no BrineTro.
     */
    private static void processSTEPEntities(Map<String, STEPEntity> entities, Scene theScene, String fileName) 
    {
        // Local switch that is set to true, so every assembly placement found is logged.
        boolean DBG = true;
        // pai fictício para agrupar todas as representações

        ObjectInfo parentObject = new ObjectInfo(new Folder(), new CoordinateSystem(), fileName);
        // Maps a representation id to the placement taken from an assembly relationship;
        // representations without one get no entry.
        Map<String, CoordinateSystem> shapeTransformations = buildShapeTransformationMap(entities);

        STEPImportLogger.log("processSTEPEntities", "assembly transformations:");

        if (DBG) {
            for (Map.Entry<String, CoordinateSystem> e : shapeTransformations.entrySet()) {
                CoordinateSystem cs = e.getValue();
                STEPImportLogger.log("processSTEPEntities",
                        "rep %s origin %s Z %s X %s",
                        e.getKey(), cs.getOrigin(), cs.getZDirection(), cs.getUpDirection());
            }
        }
        
        // Built before any representation is processed, because
        // createObjectsFromShapeRepresentation reads the colors back from the scene metadata
        // stored just below.
        Map<String, RGBColor> entityColorMap = new HashMap<>();        
        for (STEPEntity ent : entities.values()) {
            String t = ent.getType();
            if (!"MECHANICAL_DESIGN_GEOMETRIC_PRESENTATION_REPRESENTATION".equals(t)
                    && !"PRESENTATION_REPRESENTATION".equals(t)) {
                continue;
            }
            extractColorsFromPresentation(ent, entities, entityColorMap);
        }
        // Stored on the scene rather than passed down, so the map is the shared channel between
        // this loop and the per-item color step.
        theScene.setMetadata("STEP_ENTITY_COLORS", entityColorMap);
        
        // A representation that a MAPPED_ITEM reuses is imported where it is mapped, not again on
        // its own.
        Set<String> mappedRepresentations = new HashSet<>();
        for (STEPEntity ent : entities.values()) {
            // Parameter 1 of REPRESENTATION_MAP is the id of the representation it reuses.
            if ("REPRESENTATION_MAP".equals(ent.getType()) && ent.getParameter(1) instanceof String) {
                mappedRepresentations.add((String) ent.getParameter(1));
            }
        }
        
        // Builds objects for each top-level shape representation, in hash order.
        for (STEPEntity rep : entities.values()) {
            
            String repType = rep.getType();

            // Mapped representations are skipped here so that they are built only through
            // processMappedItem and are not imported twice.
            if (!isShapeRepresentation(repType) || mappedRepresentations.contains(rep.getId())) {
                continue;
            }

            STEPImportLogger.log("processSTEPEntities", "representation %s (%s)", 
                    rep.getId(), repType);

            List<ObjectInfo> objects =
                createObjectsFromShapeRepresentation(rep, entities, theScene);

            // Null when no context-dependent shape representation places this representation.
            CoordinateSystem placement = shapeTransformations.get(rep.getId());

            if (placement != null) 
            {
                STEPImportLogger.log("processSTEPEntities", "placement origin %s", placement.getOrigin());
            }
            
            for (ObjectInfo obj : objects) 
            {
                STEPImportLogger.log("processSTEPEntities", "obj %s before %s", obj.getName(), obj.getCoords().getOrigin());
            
                if (placement != null) 
                {
                    // Compor a transformação para manter rotação e translação em espaço global
                    
                    CoordinateSystem local  = obj.getCoords();
                    
                    // The object's origin is mapped as a point with times, while its Z and up axes
                    // are mapped with timesDirection so the placement's translation does not shift
                    // them; with a placement at (10,0,0) and no rotation, a local origin (1,2,3)
                    // becomes (11,2,3) and the axes are unchanged.
                    CoordinateSystem placed = new CoordinateSystem(
                        placement.fromLocal().times(local.getOrigin()),
                        placement.fromLocal().timesDirection(local.getZDirection()),
                        placement.fromLocal().timesDirection(local.getUpDirection()));
                    obj.setCoords(placed);      
                }

                STEPImportLogger.log("processSTEPEntities", "after %s", obj.getCoords().getOrigin());
                
                // Logs the first and last vertex of a mesh; this block does not change the mesh.
                if (obj.getObject() instanceof TriangleMesh) 
                {
                    TriangleMesh mesh = (TriangleMesh) obj.getObject();
                    MeshVertex[] vertices = mesh.getVertices();
                    if (vertices.length > 0) 
                    {
                        STEPImportLogger.log("processSTEPEntities", "first vertex global %s", vertices[0].r);
                        if (vertices.length > 1) 
                        {
                            STEPImportLogger.log("processSTEPEntities", "last vertex global %s", vertices[vertices.length-1].r);
                        }
                    }
                }
        
                // Each object is added to the scene and also made a child of the file folder.
                theScene.addObject(obj, null);
                parentObject.addChild(obj, Integer.MAX_VALUE);
            }
        }
        
        // The folder is added only when it has at least one child, so an import that yields no
        // objects adds nothing.
        if (parentObject.getChildren().length > 0) {
            theScene.addObject(parentObject, null);
        }
    }
    
    /**
     * Build map of transformations for shapes.
     */
    private static Map<String, CoordinateSystem> buildShapeTransformationMap(Map<String, STEPEntity> entities) 
    {    
        // Result keyed by the id of the representation being placed.
        Map<String, CoordinateSystem> transformMap = new HashMap<>();
    
        // Buscar por representações contextuais dependentes (usadas em montagens)

        for (STEPEntity entity : entities.values()) 
        {
            // Only CONTEXT_DEPENDENT_SHAPE_REPRESENTATION entities carry assembly placements; each
            // check below skips the entity without a warning when a reference is not an id or is
            // not found.
            if ("CONTEXT_DEPENDENT_SHAPE_REPRESENTATION".equals(entity.getType())) 
            {
                // PARÂMETRO 0: Parte alvo (relação de representação com transformação)

                Object repRelRef = entity.getParameter(0);
            
                // Parameter 0 is taken as the id of the representation relationship, which must be
                // a complex instance carrying both relationship parts used below.
                if (!(repRelRef instanceof String)) continue;
            
                STEPEntity repRel = entities.get(repRelRef);
                
                if (repRel == null) continue;
            
                // Procurar por representação com transformação
                
                List<Object> transformParams = 
                    repRel.getParametersForType("REPRESENTATION_RELATIONSHIP_WITH_TRANSFORMATION");
                
                // The first value of the REPRESENTATION_RELATIONSHIP_WITH_TRANSFORMATION part is
                // the id of the transformation entity.
                if (transformParams == null || transformParams.isEmpty()) continue;
                
                Object transformRef = transformParams.get(0);
                
                if (!(transformRef instanceof String)) continue;
                
                STEPEntity transform = entities.get(transformRef);
                
                // Only ITEM_DEFINED_TRANSFORMATION is handled; other transformation types give the
                // representation no placement.
                if (transform == null || !"ITEM_DEFINED_TRANSFORMATION".equals(transform.getType())) continue;
                
                // Continuar: ambos os contextos têm AXIS2_PLACEMENT_3D que definem pontos equivalentes no 'mundo'.
                // Usar o contexto de destino (segundo placement) como nossa transformação.
                
                List<Object> repRelParams = repRel.getParametersForType("REPRESENTATION_RELATIONSHIP");
                
                // At least four REPRESENTATION_RELATIONSHIP values are required before index 2 is
                // read.
                if (repRelParams == null || repRelParams.size() < 4) continue;
                
                Object shapeRef = repRelParams.get(2); // terceiro parâmetro do REPRESENTATION_RELATIONSHIP: representação referenciada
                
                if (!(shapeRef instanceof String)) continue;
                
                // Parameters 2 and 3 of ITEM_DEFINED_TRANSFORMATION are read as the two
                // placements; both must be AXIS2_PLACEMENT_3D entities for either to be used.
                Object fromRef = transform.getParameter(2);
                Object toRef = transform.getParameter(3);
                
                if (fromRef instanceof String && toRef instanceof String) 
                {
                    STEPEntity fromAxis = entities.get(fromRef);
                    STEPEntity toAxis = entities.get(toRef);
                
                    if (fromAxis != null && toAxis != null &&
                        "AXIS2_PLACEMENT_3D".equals(fromAxis.getType()) &&
                        "AXIS2_PLACEMENT_3D".equals(toAxis.getType())) 
                    {
                        // The first placement is only type-checked; the coordinate system comes
                        // from the second one alone.
                        CoordinateSystem targetCS = STEPImporterUtils.extractCoordinateSystem(toAxis, entities);
                        // If several relationships place the same representation, the one visited
                        // last in hash order wins, so each representation gets at most one
                        // placement.
                        transformMap.put((String) shapeRef, targetCS);
                        STEPImportLogger.log("buildShapeTransformationMap",
                                "shapeRef %s -> origin %s", shapeRef, targetCS.getOrigin());
                    }
                }
            }
        }
        
        return transformMap;
    }
    
    /**
     * Extrai as cores de styled items de uma apresentação.
     */
    private static void extractColorsFromPresentation(STEPEntity presentationEntity, 
                                                     Map<String, STEPEntity> entities,
                                                     Map<String, RGBColor> colorMap) 
    {
        // Parameter 1 of the presentation entity is read as the list of its styled item ids.
        List<Object> items = presentationEntity.getListParameter(1);

        if (items == null) return;
        
        for (Object itemRef : items) 
        {
            if (!(itemRef instanceof String)) continue;
            
            STEPEntity itemEntity = entities.get(itemRef);
            
            if (itemEntity != null && "STYLED_ITEM".equals(itemEntity.getType())) 
            {
                // Parameter 2 of STYLED_ITEM is read as the id of the item the style applies to.
                Object targetRef = itemEntity.getParameter(2);
                
                if (targetRef instanceof String) 
                {
                    RGBColor color = TextureMaterialImporter.extractColorFromStyledItem(itemEntity, entities);

                    // Colors are keyed by that target id; a later styled item for the same target
                    // replaces the earlier color, and items with no color found add nothing.
                    if (color != null) colorMap.put((String) targetRef, color);
                }
            }
        }
    }
    
    /**
     * Check if is shape representation type.
     */
    private static boolean isShapeRepresentation(String type) 
    {
        // Matches on the entity's primary type only, using exact names, including the generic
        // SHAPE_REPRESENTATION.
        return "ADVANCED_BREP_SHAPE_REPRESENTATION".equals(type) ||
               "MANIFOLD_SURFACE_SHAPE_REPRESENTATION".equals(type) ||
               "FACETED_BREP_SHAPE_REPRESENTATION".equals(type) ||
               "EDGE_BASED_WIREFRAME_SHAPE_REPRESENTATION".equals(type) ||
               "GEOMETRICALLY_BOUNDED_SURFACE_SHAPE_REPRESENTATION".equals(type) ||
               "GEOMETRICALLY_BOUNDED_WIREFRAME_SHAPE_REPRESENTATION".equals(type) ||
               "TESSELLATED_SHAPE_REPRESENTATION".equals(type) ||
               "CSG_SHAPE_REPRESENTATION".equals(type) ||
               "SHAPE_REPRESENTATION".equals(type);
    }

    /**
     * Garante que todos os arcs em ou abaixo de 'info' têm a referência de Scene definida.
     */
    private static void attachSceneToArcObjects(ObjectInfo info, Scene scene)
    {
        // Walks the object tree depth first so that arcs nested inside folders also receive the
        // scene.
        if (info == null || scene == null) return;
        
        if (info.getObject() instanceof ArcObject)
        {
            ArcObject arc = (ArcObject)info.getObject();
            
            // An arc that already has a scene keeps it.
            if (arc.getScene() == null) 
                arc.setScene(scene);
        }
        
        ObjectInfo[] children = info.getChildren();
        
        if (children != null) 
        {
            for (ObjectInfo child : children) 
                attachSceneToArcObjects(child, scene);
        }
    }
    
    /**
     * Cria objetos a partir de uma representação de forma.
     */
    private static List<ObjectInfo> createObjectsFromShapeRepresentation(STEPEntity entity, Map<String, STEPEntity> entities, Scene scene)
    {
        List<ObjectInfo> objectList = new ArrayList<>();
        // Every object built from this representation is named after it, or "Unnamed" when the
        // representation name is null or blank.
        String name = entity.getName();
        
        if (name == null || name.isBlank()) 
            name = "Unnamed";
        
        STEPImportLogger.log("createObjectsFromShapeRepresentation", "rep %s name %s",
            entity.getId(), name);

        // Obter referência do sistema de coordenadas

        CoordinateSystem coords = extractShapeCoordinateSystem(entity, entities);
        
        // Processar itens

        List<Object> items = entity.getListParameter(1);
        
        // Each item of parameter 1 is built separately with the same starting coordinates; items
        // that are not ids or are not found are skipped.
        if (items != null)
        {
            for (Object itemRefObj : items) 
            {
                if (itemRefObj instanceof String)
                {
                    String itemRef = (String)itemRefObj;
                    STEPEntity itemEntity = entities.get(itemRef);
                    
                    if (itemEntity != null)
                    {
                        ObjectInfo info = processShapeRepresentationItem(itemEntity, entities, coords, name, scene);
                        
                        if (info != null)
                        {
                            // The scene is attached to arcs before materials are applied, so every
                            // arc in the result has a scene from this point on.
                            attachSceneToArcObjects(info, scene);
                            
                            // Material properties are applied first and the per-entity color
                            // second, both keyed by the item's own id.
                            TextureMaterialImporter.applyMaterialProperties(info, itemEntity.getId(), entities, scene);

                            // Apply per-entity colors if available
                            
                            @SuppressWarnings("unchecked")
                            Map<String, RGBColor> colorMap = (Map<String, RGBColor>) scene.getMetadata("STEP_ENTITY_COLORS");

                            // A color applies only when a styled item targeted exactly this item's
                            // id, for example the solid itself rather than one of its faces.
                            if (colorMap != null) 
                                applyEntityColors(info, itemEntity.getId(), colorMap, scene);
                            
                            // Objects are returned without placement; the caller composes any
                            // assembly transformation afterwards.
                            objectList.add(info);
                            STEPImportLogger.log("createObjectsFromShapeRepresentation", "added %s from %s",
                            info.getName(), itemEntity.getId());
                        }
                    }
                }
            }
        }
        
        return objectList;
    }
    
    /**
     * Processa um item de representação de forma.
     */
    @SuppressWarnings("deprecation")
    private static ObjectInfo processShapeRepresentationItem(STEPEntity itemEntity, Map<String, STEPEntity> entities,
                                                             CoordinateSystem coords, String name, Scene scene) 
    {
        // The type tests run in order and the first match wins, so surface types are claimed
        // before the generic curve test; an unmatched type leaves info null and the item is
        // dropped.
        String type = itemEntity.getType();

        STEPImportLogger.log("processShapeRepresentationItem", "item %s type %s",
            itemEntity.getId(), type);

        ObjectInfo info = null;
        
        if (type.equals("MANIFOLD_SOLID_BREP")) 
        {
                info = ManifoldSolidBRepImporter.createObjectFromManifoldSolidBrep(itemEntity, entities, name, coords);
        } 
        else if (type.equals("FACETED_BREP")) 
        {
                info = processFacetedBrep(itemEntity, entities, name, coords);
        }
        else if (type.equals("BREP_WITH_VOIDS")) 
        {
                info = processBrepWithVoids(itemEntity, entities, name, coords);
        }
        else if ("SWEPT_DISK_SOLID".equals(type))
        {
                info = SweptDiskSolid.createObjectFromSweptDiskSolid(itemEntity, entities, name, coords);
        }  
        else if (isCSGPrimitive(type)) 
        {
                info = ManifoldSolidBRepImporter.processCSGPrimitive(itemEntity, entities, name, coords);
        }
        else if (isSurfaceEntity(type)) 
        {
            info = processSurfaceEntity(itemEntity, entities, name, coords);
        }
        else if (type.equals("TESSELLATED_SHELL") || type.equals("TESSELLATED_SOLID") || type.endsWith("TRIANGULATED_SURFACE_SET"))
        {
            // endsWith accepts any type name ending in TRIANGULATED_SURFACE_SET, not only that
            // exact name.
            info = TessellatedShapeImporter.createObjectFromTessellatedShell(itemEntity, entities, coords, name);
        }
        else if(type.equals("GEOMETRIC_CURVE_SET") || type.equals("GEOMETRIC_SET"))
        {
            // Geometric sets recurse back into this method for each member.
            info = processGeometricSet(itemEntity, entities, coords, name, scene);
        }
        else if (CurveImporter.isSupportedCurveType(type)) 
        {
            // Reached only for types not already claimed by a branch above.
            info = CurveImporter.createObjectFromCurve(itemEntity, entities, name, null, null, coords);
        }
        else if (type.equals("COMPOSITE_CURVE") || type.equals("COMPOSITE_CURVE_SEGMENT"))
        {
            info = processCompositeCurve(itemEntity, entities, coords, name);
        }
        else if (type.equals("CLOSED_SHELL") || type.equals("OPEN_SHELL"))
        {
            // A bare shell has no owning B-rep, so null is passed in its place.
            info = ManifoldSolidBRepImporter.createObjectFromShell(null, itemEntity, entities, name, coords);
        }    
        else if (type.equals("SHELL_BASED_SURFACE_MODEL")) 
        {
            // Only the first shell in parameter 1 is imported; a first entry that is not a
            // CLOSED_SHELL or OPEN_SHELL yields null.
            List<Object> shells = itemEntity.getListParameter(1);
            if (shells != null && !shells.isEmpty()) 
            {
                Object shellRef = shells.get(0);
                if (shellRef instanceof String) 
                {
                    STEPEntity shellEntity = entities.get(shellRef);
                    if (shellEntity != null && ("CLOSED_SHELL".equals(shellEntity.getType()) || "OPEN_SHELL".equals(shellEntity.getType()))) 
                    {
                        info = ManifoldSolidBRepImporter.createObjectFromShell(null, shellEntity, entities, name, coords);
                    }
                }
            }
        }
        else if (type.equals("MAPPED_ITEM"))
        {
            // Mapped items rebuild another representation and can nest, since that representation
            // may itself contain mapped items.
            info = processMappedItem(itemEntity, entities, coords, name, scene);
        }
        else if (type.equals("AXIS2_PLACEMENT_3D"))
        {
            // Estas são referenciadas por transform; não processadas como objetos autônomos.
            info = null; 
        }
        
        // Logging only; a null result is returned silently.
        if (info != null) 
        {
            STEPImportLogger.log("processShapeRepresentationItem", "created %s from %s",
                info.getName(), itemEntity.getId());
        }

        return info;
    }
    
    /**
     * Verifica se o tipo é uma primitiva CSG.
     */
    private static boolean isCSGPrimitive(String type) 
    {
        // Exact primary-type match for the CSG solids handed to processCSGPrimitive.
        return "RIGHT_CIRCULAR_CYLINDER".equals(type) ||
               "RIGHT_CIRCULAR_CONE".equals(type) ||
               "BLOCK".equals(type) ||
               "SPHERE".equals(type) ||
               "TORUS".equals(type) ||
               "TETRAHEDRON".equals(type);
    }
    
    /**
     * Verifica se o tipo é uma entidade de superfície.
     */
    private static boolean isSurfaceEntity(String type) 
    {
        // Decides whether processSurfaceEntity is called; it tests only the primary type, while
        // processSurfaceEntity also inspects getAllTypes.
        return "CYLINDRICAL_SURFACE".equals(type) ||
               "CONICAL_SURFACE".equals(type) ||
               "SPHERICAL_SURFACE".equals(type) ||
               "TOROIDAL_SURFACE".equals(type) || "DEGENERATE_TOROIDAL_SURFACE".equals(type) ||
               "SURFACE_OF_REVOLUTION".equals(type) ||
               "SURFACE_OF_LINEAR_EXTRUSION".equals(type) ||
               "PLANE".equals(type) ||
               "BOUNDED_SURFACE".equals(type) || "RECTANGULAR_TRIMMED_SURFACE".equals(type) ||
               "CURVE_BOUNDED_SURFACE".equals(type) || "OFFSET_SURFACE".equals(type) ||
               "B_SPLINE_SURFACE".equals(type) || "B_SPLINE_SURFACE_WITH_KNOTS".equals(type) ||
               "RATIONAL_B_SPLINE_SURFACE".equals(type) ||
               "RECTANGULAR_COMPOSITE_SURFACE".equals(type);
    }
    
    /**
     * Processa uma entidade de superfície delegando para o importador apropriado.
     */
    private static ObjectInfo processSurfaceEntity(STEPEntity surfaceEntity, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) {
        // Picks a handler by surface type; a type with no branch that matches reaches the final
        // return and yields null.
        String type = surfaceEntity.getType();
        
        if ("TOROIDAL_SURFACE".equals(type) || "DEGENERATE_TOROIDAL_SURFACE".equals(type))
        {
            File stepFile = getCurrentStepFile();
            if (ExternalTriMeshImporter.isEnabled() && stepFile != null) 
            {
                // Toroidal surfaces go to the external triangulator first, which is given the
                // whole STEP file rather than this one entity. If it is disabled or returns null,
                // DEGENERATE_TOROIDAL_SURFACE falls through to its own branch below, and a plain
                // TOROIDAL_SURFACE ends up returning null. Once it has meshed the file, the file
                // is cleared, so later toroidal surfaces of this import do not mesh it again.
                STEPImportLogger.log("processSurfaceEntity", "Surface %s is toroidal (%s), using external trimesh fallback", surfaceEntity.getId(), type);
                ObjectInfo triInfo = ExternalTriMeshImporter.importStepAsTriangulatedMesh(stepFile, name, coords);
                if (triInfo != null) 
                {
                    CURRENT_STEP_FILE.remove();
                    return triInfo;
                }
            }
        }
        
        if ("CYLINDRICAL_SURFACE".equals(type) || "CONICAL_SURFACE".equals(type)) 
        {
            return createSurfaceWithMinimalContext(surfaceEntity, entities, name, coords);
        }
        else if ("SURFACE_OF_REVOLUTION".equals(type))
        {
            return CylindricalSurfaceImporter.handleSurfaceOfRevolution(null, surfaceEntity, entities, name);
        }
        else if ("SURFACE_OF_LINEAR_EXTRUSION".equals(type))
        {
            return CylindricalSurfaceImporter.handleSurfaceOfLinearExtrusion(null, surfaceEntity, entities, name);
        }
        else if ("RECTANGULAR_TRIMMED_SURFACE".equals(type)) 
        {
            return CylindricalSurfaceImporter.handleRectangularTrimmedSurface(surfaceEntity, entities, name);
        }
        else if ("CURVE_BOUNDED_SURFACE".equals(type))
        {
            return CylindricalSurfaceImporter.handleCurveBoundedSurface(surfaceEntity, entities, name);
        }
        else if ("OFFSET_SURFACE".equals(type)) 
        {
            return CylindricalSurfaceImporter.handleOffsetSurface(surfaceEntity, entities, name);
        }
        else if (surfaceEntity.getAllTypes().contains("B_SPLINE_SURFACE_WITH_KNOTS"))
        {
            // The analytic handler runs first; only when it returns null is the surface imported
            // as a general B-spline.
            ObjectInfo info = CylindricalSurfaceImporter.handleAnalyticBSplineSurface(surfaceEntity, entities, name);
            if (info != null) {
                return info;
            }

            return BSplineSurfaceImporter.handleBSplineSurface(null, surfaceEntity, entities, name, coords);
        }
        else if ("RECTANGULAR_COMPOSITE_SURFACE".equals(type))
        {
             return CylindricalSurfaceImporter.handleCompositeSurface(surfaceEntity, entities, name);
        }
        else if ("DEGENERATE_TOROIDAL_SURFACE".equals(type))
        {
            // Reached when the external fallback above is disabled, has no file, or returned null.
            return CylindricalSurfaceImporter.handleDegenerateToroidalSurface(surfaceEntity, entities, name);
        }
        
        return null;
    }
    
    /**
     * Processa um BREP facetado.
     */
    private static ObjectInfo processFacetedBrep(STEPEntity brepEntity, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) {
        // Parameter 1 of FACETED_BREP is the outer shell.
        Object outerShellRef = brepEntity.getParameter(1);
        
        // A parameter that is not an id reference yields no object.
        if (!(outerShellRef instanceof String)) return null;
        
        STEPEntity shellEntity = entities.get(outerShellRef);
        if (shellEntity == null) return null;
        
        // Unlike the bare-shell path, the owning B-rep entity is passed along with its shell.
        return ManifoldSolidBRepImporter.createObjectFromShell(brepEntity, shellEntity, entities, name, coords);
    }
    
    /**
     * Processa um BREP com vazios.
     */
    private static ObjectInfo processBrepWithVoids(STEPEntity brepEntity, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) {
        // Parameter 1 is read as the outer shell and parameter 2 as the list of void shells.
        Object outerShellRef = brepEntity.getParameter(1);
        Object voidShellsRef = brepEntity.getParameter(2);
        
        if (!(outerShellRef instanceof String)) return null;
        
        STEPEntity outerShell = entities.get(outerShellRef);
        ObjectInfo outerObject = ManifoldSolidBRepImporter.createObjectFromShell(brepEntity, outerShell, entities, name, coords);
        
        // If the outer shell produces nothing, the void shells are never looked at.
        if (outerObject == null) return null;

         if (voidShellsRef instanceof List) 
         {
             List<Object> voidShells = (List<Object>)voidShellsRef;

            // TODO: Implementar operações booleanas para subtrair os vazios
            // Por enquanto, apenas retornamos o objeto externo
         }
        
        return outerObject;
    }
    
    /**
     * Processa um conjunto geométrico.
     */
    private static ObjectInfo processGeometricSet(STEPEntity setEntity, Map<String, STEPEntity> entities, CoordinateSystem coords, String name, Scene scene)
    {
        // Parameter 1 holds the member ids; an empty or absent list yields null.
        List<Object> elements = setEntity.getListParameter(1);
        if (elements == null || elements.isEmpty()) return null;
        
        // The folder and all its children are given the same coordinates.
        ObjectInfo group = new ObjectInfo(new Folder(), coords, name);
        
        for (Object elemRefObj : elements) 
        {
            if (elemRefObj instanceof String)
            {
                String elemRef = (String)elemRefObj;
                STEPEntity elemEntity = entities.get(elemRef);
                if (elemEntity != null)
                {
                    // Every member gets the set's name plus "_element", so siblings share one
                    // name; nested sets become nested folders.
                    ObjectInfo info = processShapeRepresentationItem(elemEntity, entities, coords, name + "_element", scene);
                    if (info != null) 
                        group.addChild(info, Integer.MAX_VALUE);
                }
            }
        }
        
        // A set in which no member could be built returns null instead of an empty folder.
        return (group.getChildren().length > 0) ? group : null;
    }
    
    /**
     * Processa uma curva composta.
     */
    private static ObjectInfo processCompositeCurve(STEPEntity curveEntity, Map<String, STEPEntity> entities, CoordinateSystem coords, String name) {
        // Parameter 1 is read as the list of segment ids, taken in order.
        List<Object> segments = curveEntity.getListParameter(1);
        if (segments == null || segments.isEmpty()) return null;
        
        List<Vec3> allPoints = new ArrayList<>();
        
        for (Object segmentRef : segments) {
            if (segmentRef instanceof String) {
                STEPEntity segmentEntity = entities.get(segmentRef);
                if (segmentEntity == null) continue;
                
                // Parameter 2 of each segment is its parent curve. Segments whose parent is not a
                // supported curve type add no points.
                Object parentCurveRef = segmentEntity.getParameter(2);
                if (parentCurveRef instanceof String) {
                    STEPEntity parentCurve = entities.get(parentCurveRef);
                    if (parentCurve != null && CurveImporter.isSupportedCurveType(parentCurve.getType())) {
                        // A throwaway curve object is built only to read its vertices; its name
                        // and coordinates are discarded.
                        ObjectInfo curveInfo = CurveImporter.createObjectFromCurve(parentCurve, entities, "temp", null, null, coords);
                        if (curveInfo != null && curveInfo.getObject() instanceof Curve) {
                            Curve curve = (Curve)curveInfo.getObject();
                            MeshVertex[] vertices = curve.getVertices();
                            // Vertices are appended segment after segment, so a point shared by
                            // consecutive segments appears twice; two segments of 5 vertices give
                            // 10 points.
                            for (MeshVertex v : vertices) {
                                allPoints.add(v.r);
                            }
                        }
                    }
                }
            }
        }
        
        // Fewer than two points cannot form a curve, so null is returned.
        if (allPoints.size() >= 2) {
            // Converter List<Vec3> para Vec3[]
            Vec3[] points = allPoints.toArray(new Vec3[0]);
            
            // Criar smoothness map
            float[] smoothness = new float[points.length];
            // Every point gets smoothness 1.0, and the curve is built with smoothing method 2 and
            // left open.
            Arrays.fill(smoothness, 1.0f);
            
            Curve compositeCurve = new Curve(points, smoothness, 2, false);
            return new ObjectInfo(compositeCurve, coords, name);
        }
        
        return null;
    }
    
    /**
     * Processa um item mapeado.
     */
    private static ObjectInfo processMappedItem(STEPEntity mappedItem, Map<String, STEPEntity> entities, CoordinateSystem coords, String name, Scene scene)
    {
        // Parameter 1 of MAPPED_ITEM is the mapping source and parameter 2 is the target
        // placement. Parameter 1 of the source is the representation being reused.
        Object sourceRef = mappedItem.getParameter(1);
        Object targetRef = mappedItem.getParameter(2);
        
        if (!(sourceRef instanceof String)) return null;
        
        STEPEntity sourceEntity = entities.get(sourceRef);
        if (sourceEntity == null) return null;
        
        // Parameter 1 of the mapping source is read as the id of the representation being reused.
        Object repRef = sourceEntity.getParameter(1);
        if (!(repRef instanceof String)) return null;
        
        STEPEntity repEntity = entities.get(repRef);
        if (repEntity == null) return null;
        
        // Without a usable target placement the enclosing representation's coordinates are used.
        CoordinateSystem mappedCoords = coords;
        
        if (targetRef instanceof String) 
        {
            STEPEntity targetEntity = entities.get(targetRef);

            if (targetEntity != null) 
            {
                // The target placement entity is converted into a coordinate system through
                // STEPImporterUtils.
                mappedCoords = STEPImporterUtils.extractCoordinateSystem(targetEntity, entities);
            }
        }
        
        // A reused entity that is not a shape representation yields null.
        if (isShapeRepresentation(repEntity.getType())) 
        {
            List<ObjectInfo> objects = createObjectsFromShapeRepresentation(repEntity, entities, scene);
            
            // Each object's coordinates are replaced outright, not composed, so whatever
            // coordinates it was built with are discarded.
            for (ObjectInfo obj : objects) 
                obj.setCoords(mappedCoords);
            
            // A single object is returned as is; several are wrapped in a folder that carries the
            // same mapped coordinates as its children.
            if (objects.size() == 1)
                return objects.get(0);
            else if (objects.size() > 1)
            {
                ObjectInfo group = new ObjectInfo(new Folder(), mappedCoords, name);
                for (ObjectInfo obj : objects)
                    group.addChild(obj, Integer.MAX_VALUE);
                return group;
            }
        }
        
        return null;
    }
    
    /**
     * Cria uma superfície com contexto mínimo.
     */
    private static ObjectInfo createSurfaceWithMinimalContext(STEPEntity surfaceEntity, Map<String, STEPEntity> entities, String name, CoordinateSystem coords)
    {
        // TODO: Implementar criação de superfície com contexto mínimo
        return null;
    }
    
    /**
     * Extrai o sistema de coordenadas da representação de forma.
     */
    private static CoordinateSystem extractShapeCoordinateSystem(STEPEntity shapeRep, Map<String, STEPEntity> entities) 
    {
        // Parameter 2 of a shape representation is read as its representation context; a missing
        // or unresolved reference gives a default coordinate system.
        Object contextRef = shapeRep.getParameter(2);
        
        if (!(contextRef instanceof String)) return new CoordinateSystem();
        
        STEPEntity contextEntity = entities.get(contextRef);
        if (contextEntity == null) return new CoordinateSystem();
        
        // The context is accepted as either its primary type or as one part of a complex instance.
        if (!"GEOMETRIC_REPRESENTATION_CONTEXT".equals(contextEntity.getType()) && !contextEntity.getAllTypes().contains("GEOMETRIC_REPRESENTATION_CONTEXT")) 
        {
            return new CoordinateSystem();
        }
        
        // TODO: Extrair coordenadas do contexto
        return new CoordinateSystem();
    }
    
    /**
     * Aplica cores específicas da entidade.
     */
    private static void applyEntityColors(ObjectInfo info, String entityId, Map<String, RGBColor> colorMap, Scene scene) {
        // Only triangle meshes are recolored here; other object kinds keep whatever material they
        // received.
        RGBColor color = colorMap.get(entityId);
        if (color != null && info.getObject() instanceof TriangleMesh) {
            TextureMaterialImporter.applyUniformColor(info, color, scene);
        }
    }
    
    /**
     * Coleta todas as referências de uma entidade.
     */
    private static void collectReferencedIds(STEPEntity entity, Set<String> referencedIds) {
        // Walks every parameter by index so that nested lists can be handed to the list walker.
        for (int i = 0; i < entity.getParameters().size(); i++) {
            Object param = entity.getParameter(i);
            if (param instanceof String) {
                String str = (String)param;
                // Any string starting with '#' counts as a reference.
                if (str.startsWith("#")) {
                    referencedIds.add(str);
                }
            } else if (param instanceof List) {
                // Lists can nest to any depth, so the list walker calls itself for inner lists.
                collectReferencedIdsFromList((List<Object>)param, referencedIds);
            }
        }
    }
    
    /**
     * Coleta referências de uma lista de parâmetros.
     */
    private static void collectReferencedIdsFromList(List<Object> list, Set<String> referencedIds) {
        for (Object item : list) {
            if (item instanceof String) {
                String str = (String)item;
                if (str.startsWith("#")) {
                    referencedIds.add(str);
                }
            } else if (item instanceof List) {
                collectReferencedIdsFromList((List<Object>)item, referencedIds);
            }
        }
    }
    
    /**
     * Mostra um diálogo de erro.
     */
    private static void showErrorDialog(String message)
    {
        // The dialog is shown with no owner frame and as an error message.
        BStandardDialog dialog = new BStandardDialog("STEP Import Error", message, BStandardDialog.ERROR);
        dialog.showMessageDialog(null);
    }
    
    /**
     * Estatísticas de importação
     */
    public static class ImportStatistics {
        /**
         * Public counters that start at zero and are only read by print.
         */
        public int totalEntities = 0;
        public int processedEntities = 0;
        public int cylindricalSurfaces = 0;
        public int conicalSurfaces = 0;
        public int csgPrimitives = 0;
        public int bsplineSurfaces = 0;
        public int tessellatedObjects = 0;
        public int errors = 0;
        public int warnings = 0;
        
        /**
         * Writes each counter on its own line to standard output.
         */
        public void print() {
            System.out.println("STEP Import Statistics:");
            System.out.println("  Total entities: " + totalEntities);
            System.out.println("  Processed: " + processedEntities);
            System.out.println("  Cylindrical surfaces: " + cylindricalSurfaces);
            System.out.println("  Conical surfaces: " + conicalSurfaces);
            System.out.println("  CSG primitives: " + csgPrimitives);
            System.out.println("  B-spline surfaces: " + bsplineSurfaces);
            System.out.println("  Tessellated objects: " + tessellatedObjects);
            System.out.println("  Errors: " + errors);
            System.out.println("  Warnings: " + warnings);
        }
    }
}
