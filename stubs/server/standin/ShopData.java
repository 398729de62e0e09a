// Stand-in for the repair shop's server, written for local runs and tests; it is not the real server.
// This file holds the shop's data (customers, vehicles, work orders, inspections, files) and the
// work the endpoints do on it. The data lives in one JSON file, written back after every change;
// uploaded files live in the folder "<data file>.files" beside it, named "<fileId>.<ext>".
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

final class ShopData {

    /** An error the client sees as {"<Message>k__BackingField": message} with this HTTP status. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** Where an inspection file sits: work order (or vehicle id, or template number), inspection, item. */
    private record Loc(String wo, int inspectNum, int item, boolean icon, boolean template) { }

    /** A place for one file: an inspection item's "file"/"icon", or one entry of a vehicle's files. */
    private final class Slot {
        JsonObject holder;   // the stored item, or the stored vehicle
        String key;          // "file" or "icon" for an item, null for a vehicle file
        JsonObject vfile;    // the vehicle's file entry (null: a new one)
        boolean main;        // vehicle main image
        Loc loc;             // for items

        JsonObject current() { return key != null ? obj(holder, key) : vfile; }

        void set(JsonObject c) {
            if (key != null) { holder.add(key, c); return; }
            if (vfile == null) {
                vfile = new JsonObject();
                arr(holder, "files").add(vfile);
            }
            for (String k : c.keySet()) vfile.add(k, c.get(k));
            vfile.addProperty("isMainVehicleImage", main || bool(vfile, "isMainVehicleImage"));
        }

        JsonObject wire() {
            return key != null ? itemHandlerWire(current(), loc.icon, loc.item, loc.wo, loc.inspectNum, loc.template)
                    : vehicleFileWire(vfile, str(holder, "vehicleId"));
        }
    }

    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static final String ID_SEPARATOR = "\u2555";
    private static final Pattern INSPECTION_NAME = Pattern.compile("([fi])_(.*)_(-?\\d+)_(\\d+)\\.([^.]+)");
    private static final Pattern VEHICLE_NAME = Pattern.compile("(.+)_(main|\\d+)\\.([^.]+)");
    private static final String[] STATUS_NAMES = {"NotSet", "Pass", "Warn", "Fail"};

    private final Path dataFile;
    private final Path filesDir;
    private final Gson pretty = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final JsonObject data;
    /** Device file names seen in saves and uploads, and the item they belong to (names can go stale on the device). */
    private final Map<String, Loc> knownNames = new HashMap<>();

    ShopData(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        this.filesDir = dataFile.resolveSibling(dataFile.getFileName() + ".files");
        this.data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        Files.createDirectories(filesDir);
        prepareSeedFiles();
    }

    // ------------------------------------------------------------------ login and settings

    synchronized boolean checkLogin(String username, String password) {
        for (JsonElement e : arr(data, "users")) {
            JsonObject u = e.getAsJsonObject();
            if (str(u, "username").equalsIgnoreCase(username == null ? "" : username.trim())
                    && str(u, "password").equals(password)) {
                return true;
            }
        }
        return false;
    }

    synchronized JsonObject settings() { return obj(data, "settings").deepCopy(); }

    // ------------------------------------------------------------------ vehicles and work orders

    synchronized JsonArray vehicles(JsonObject criteria) {
        JsonArray out = new JsonArray();
        for (String k : criteria.keySet()) {
            if (!List.of("vin", "licPlate", "name", "phone", "fleet").contains(k)) {
                throw new Fail(400, "Unknown vehicle search field: " + k);
            }
        }
        if (criteria.size() == 0) return out;
        for (JsonElement ce : arr(data, "customers")) {
            JsonObject c = ce.getAsJsonObject();
            for (JsonElement ve : arr(c, "vehicles")) {
                JsonObject v = ve.getAsJsonObject();
                boolean all = true;
                for (String k : criteria.keySet()) {
                    String want = str(criteria, k).trim();
                    all &= switch (k) {
                        case "name" -> contains(str(c, "name"), want);
                        case "phone" -> digits(want).isEmpty() ? contains(str(c, "phone"), want)
                                : digits(str(c, "phone")).contains(digits(want));
                        default -> contains(str(v, k), want);
                    };
                }
                if (all) out.add(vehicleWire(c, v));
            }
        }
        return out;
    }

    synchronized JsonArray openWorkOrders(boolean includeEstimates) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(data, "workOrders")) {
            JsonObject wo = e.getAsJsonObject();
            int status = intOf(wo.get("status"));
            boolean estimate = status == 0 || str(wo, "wONumber").startsWith("/");
            if (status == 5 || (estimate && !includeEstimates)) continue;
            JsonObject v = findVehicle(str(wo, "vehicleId"));
            JsonObject c = v == null ? null : ownerOf(v);
            JsonObject s = new JsonObject();
            s.addProperty("historyItemType", estimate ? "EST" : "WO");
            s.addProperty("wONumber", str(wo, "wONumber"));
            s.addProperty("date", str(wo, "date"));
            s.addProperty("customerName", c == null ? "" : str(c, "name"));
            s.addProperty("vehicleDescription", v == null ? "" :
                    (str(v, "year") + " " + str(v, "make") + " " + str(v, "model")).trim());
            int jobs = arr(wo, "jobs").size();
            String line = (estimate ? "Estimate" : "Open") + " - " + jobs + (jobs == 1 ? " job" : " jobs")
                    + " - $" + (str(wo, "total").isEmpty() ? "0.00" : str(wo, "total"));
            if (intOf(wo.get("lockedStatus")) != 0 && !str(wo, "lockedBy").isEmpty()) {
                line += " - locked by " + str(wo, "lockedBy");
            }
            s.addProperty("statusLine", line);
            out.add(s);
        }
        return out;
    }

    // ------------------------------------------------------------------ inspections

    synchronized JsonArray templates() {
        JsonArray out = new JsonArray();
        for (JsonElement t : arr(data, "templates")) out.add(inspectionWire(t.getAsJsonObject(), true));
        return out;
    }

    synchronized JsonArray inspectionsByWO(String woNumber) {
        JsonObject wo = findWorkOrder(woNumber);
        if (wo == null) throw new Fail(400, "Work order " + woNumber + " was not found.");
        return inspectionsFor(Set.of(str(wo, "wONumber")));
    }

    synchronized JsonArray inspectionsByVehicle(String vehicleId) {
        if (findVehicle(vehicleId) == null) throw new Fail(400, "Vehicle " + vehicleId + " was not found.");
        Set<String> owners = new HashSet<>();
        owners.add(vehicleId);
        for (JsonElement e : arr(data, "workOrders")) {
            if (str(e.getAsJsonObject(), "vehicleId").equals(vehicleId)) owners.add(str(e.getAsJsonObject(), "wONumber"));
        }
        return inspectionsFor(owners);
    }

    /** The stored inspections of these work orders / vehicle ids, newest first; the templates if there are none. */
    private JsonArray inspectionsFor(Set<String> owners) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : arr(data, "inspections")) {
            if (owners.contains(str(e.getAsJsonObject(), "wONumber"))) found.add(e.getAsJsonObject());
        }
        if (found.isEmpty()) return templates();
        found.sort((a, b) -> Integer.compare(intOf(b.get("inspectNum")), intOf(a.get("inspectNum"))));
        JsonArray out = new JsonArray();
        for (JsonObject i : found) out.add(inspectionWire(i, false));
        return out;
    }

    /** One stored inspection, or null when there is none. */
    synchronized JsonObject inspection(String woNumber, int inspectNum) {
        JsonObject i = findInspection(woNumber, inspectNum);
        return i == null ? null : inspectionWire(i, false);
    }

    /** Stores an inspection sent by the app; answers "woNumber\u2555inspectNum". */
    synchronized String saveInspection(JsonObject in) {
        String wo = str(in, "wONumber");
        if (wo.isEmpty() || wo.equals("-1") || wo.equals("0000000")) {
            throw new Fail(400, "The inspection is not attached to a work order.");
        }
        if (findWorkOrder(wo) == null && findVehicle(wo) == null) {
            throw new Fail(400, "Work order or vehicle " + wo + " was not found.");
        }
        if (findWorkOrder(wo) != null) wo = str(findWorkOrder(wo), "wONumber"); // the shop's form of the number
        int num = intOf(in.get("inspectNum"));
        boolean isNew = bool(in, "wasAdded") || bool(in, "isTemplate") || num <= 0;
        JsonObject old = isNew ? null : findInspection(wo, num);
        if (old == null) {
            num = Math.max(intOf(data.get("nextInspectNum")), 1);
            data.addProperty("nextInspectNum", num + 1);
        }
        String std = str(in, "stdInspectionNumber");
        JsonObject template = findTemplate(std);
        JsonObject stored = new JsonObject();
        stored.addProperty("wONumber", wo);
        stored.addProperty("inspectNum", num);
        stored.addProperty("name", str(in, "name"));
        stored.addProperty("stdInspectionNumber", std);
        stored.addProperty("date", normalizeDate(str(in, "date")));
        JsonArray items = new JsonArray();
        JsonArray inItems = in.has("items") && in.get("items").isJsonArray() ? in.getAsJsonArray("items") : new JsonArray();
        for (int x = 0; x < inItems.size(); x++) {
            JsonObject it = inItems.get(x).getAsJsonObject();
            int itemNumber = intOf(it.get("itemNumber")) > 0 ? intOf(it.get("itemNumber")) : x + 1;
            JsonObject oldItem = old == null ? null : findItem(old, itemNumber);
            JsonObject item = new JsonObject();
            item.addProperty("itemNumber", itemNumber);
            item.addProperty("itemDescription", str(it, "itemDescription"));
            item.addProperty("comments", str(it, "comments"));
            item.addProperty("status", statusOf(it.get("status")));
            // The item's photo: the app uploads new or replaced files afterwards (fileupload), so the
            // server keeps what it has until then; an empty handler means the photo was removed.
            JsonObject inFile = obj(it, "itemFile");
            JsonObject oldFile = oldItem == null ? null : obj(oldItem, "file");
            if (inFile == null || bool(inFile, "isEmpty")) {
                deleteBytes(oldFile);
            } else if (oldFile != null) {
                item.add("file", oldFile);
            }
            // The icon belongs to the shop (templates); keep the stored one or take the template's.
            JsonObject icon = oldItem != null ? obj(oldItem, "icon") : null;
            if (icon == null && template != null && findItem(template, itemNumber) != null) {
                icon = obj(findItem(template, itemNumber), "icon");
            }
            if (icon != null) item.add("icon", icon.deepCopy());
            items.add(item);
            remember(obj(it, "itemFile"), new Loc(wo, num, itemNumber, false, false));
            remember(obj(it, "icon"), new Loc(wo, num, itemNumber, true, false));
        }
        stored.add("items", items);
        JsonArray all = arr(data, "inspections");
        if (old != null) all.remove(old);
        all.add(stored);
        save();
        return wo + ID_SEPARATOR + num;
    }

    synchronized boolean removeInspection(String woNumber, int inspectNum) {
        JsonObject i = findInspection(woNumber, inspectNum);
        if (i == null) return false;
        for (JsonElement e : arr(i, "items")) deleteBytes(obj(e.getAsJsonObject(), "file"));
        arr(data, "inspections").remove(i);
        save();
        return true;
    }

    // ------------------------------------------------------------------ files

    /** Stores an uploaded file for the item (or vehicle) its handler names; answers the new file id. */
    synchronized String upload(JsonObject handler, byte[] content) {
        Slot s = resolve(handler, true);
        if (s == null) throw new Fail(400, "No inspection item or vehicle on the server matches this file.");
        JsonObject old = s.current() == null ? null : s.current().deepCopy(); // set() may change it in place
        int id = nextFileId();
        JsonObject c = new JsonObject();
        c.addProperty("fileId", id);
        c.addProperty("ext", cleanExt(str(handler, "ext")));
        c.addProperty("fileDescription", str(handler, "fileDescription"));
        write(bytesPath(c), content);
        s.set(c);
        if (old != null && !"icon".equals(s.key)) deleteBytes(old);
        if (s.loc != null) remember(handler, s.loc);
        save();
        return String.valueOf(id);
    }

    /** [0] the handler JSON (UTF-8), [1] the file bytes. */
    synchronized byte[][] download(JsonObject handler) {
        Slot s = resolve(handler, false);
        if (s == null) throw new Fail(400, "The file was not found on the server.");
        return new byte[][] {s.wire().toString().getBytes(StandardCharsets.UTF_8), read(bytesPath(s.current()))};
    }

    synchronized byte[] thumbnail(JsonObject handler) {
        Slot s = resolve(handler, false);
        if (s == null) throw new Fail(400, "The file was not found on the server.");
        return thumbnailOf(read(bytesPath(s.current())));
    }

    synchronized boolean deleteFile(JsonObject handler) {
        Slot s = resolve(handler, false);
        if (s == null || "icon".equals(s.key)) return false;
        deleteBytes(s.current());
        if (s.key != null) s.holder.remove(s.key);
        else arr(s.holder, "files").remove(s.vfile);
        save();
        return true;
    }

    synchronized String updateFileMetadata(JsonObject handler) {
        Slot s = resolve(handler, false);
        if (s == null) throw new Fail(400, "The file was not found on the server.");
        s.current().addProperty("fileDescription", str(handler, "fileDescription"));
        save();
        return String.valueOf(intOf(s.current().get("fileId")));
    }

    /**
     * Finds the file a handler from the app means. The app sends its handlers as the base FileHandler
     * type, so the item fields may be missing; then the device file name, and last the file id, tell.
     */
    private Slot resolve(JsonObject h, boolean forUpload) {
        Slot s;
        if (h.has("itemNumber") && h.has("wONumber")) {
            s = itemSlot(new Loc(str(h, "wONumber"), intOf(h.get("inspectNum")), intOf(h.get("itemNumber")),
                    bool(h, "isIcon"), bool(h, "isOnTemplate")));
            if (usable(s, forUpload)) return s;
        }
        if (h.has("vehicleId") && h.has("isMainVehicleImage")) {
            s = vehicleSlot(str(h, "vehicleId"), bool(h, "isMainVehicleImage"), intOf(h.get("fileId")));
            if (usable(s, forUpload)) return s;
        }
        String name = str(h, "localFilename");
        if (!name.isEmpty()) {
            Loc known = knownNames.get(name);
            if (known != null && usable(s = itemSlot(known), forUpload)) return s;
            Matcher m = INSPECTION_NAME.matcher(name);
            Matcher v = VEHICLE_NAME.matcher(name);
            if (m.matches()) {
                String cid = m.group(2), num = m.group(3);
                String wo = cid.endsWith(num) ? cid.substring(0, cid.length() - num.length()) : cid;
                s = itemSlot(new Loc(wo, Integer.parseInt(num), Integer.parseInt(m.group(4)), m.group(1).equals("i"), false));
                if (usable(s, forUpload)) return s;
                if (forUpload) return null;
            } else if (v.matches()) {
                boolean main = v.group(2).equals("main");
                s = vehicleSlot(v.group(1), main, main ? intOf(h.get("fileId")) : Integer.parseInt(v.group(2)));
                if (usable(s, forUpload)) return s;
            }
        }
        int id = intOf(h.get("fileId"));
        if (id > 0 && (!forUpload || name.isEmpty()) && usable(s = findById(id), forUpload)) return s;
        return null;
    }

    private boolean usable(Slot s, boolean forUpload) {
        return s != null && (forUpload || (s.current() != null && Files.exists(bytesPath(s.current()))));
    }

    private Slot itemSlot(Loc loc) {
        JsonObject insp = loc.template ? findTemplate(loc.wo) : findInspection(loc.wo, loc.inspectNum);
        JsonObject item = insp == null ? null : findItem(insp, loc.item);
        if (item == null) return null;
        Slot s = new Slot();
        s.holder = item;
        s.key = loc.icon ? "icon" : "file";
        s.loc = loc;
        return s;
    }

    private Slot vehicleSlot(String vehicleId, boolean main, int fileId) {
        JsonObject v = findVehicle(vehicleId);
        if (v == null) return null;
        Slot s = new Slot();
        s.holder = v;
        s.main = main;
        for (JsonElement e : arr(v, "files")) {
            JsonObject f = e.getAsJsonObject();
            if ((fileId > 0 && intOf(f.get("fileId")) == fileId) || (main && bool(f, "isMainVehicleImage"))) s.vfile = f;
        }
        return s;
    }

    private Slot findById(int id) {
        for (String list : new String[] {"templates", "inspections"}) {
            for (JsonElement ie : arr(data, list)) {
                JsonObject insp = ie.getAsJsonObject();
                boolean template = list.equals("templates");
                for (JsonElement e : arr(insp, "items")) {
                    for (String key : new String[] {"file", "icon"}) {
                        JsonObject f = obj(e.getAsJsonObject(), key);
                        if (f != null && intOf(f.get("fileId")) == id) {
                            return itemSlot(new Loc(template ? str(insp, "stdInspectionNumber") : str(insp, "wONumber"),
                                    intOf(insp.get("inspectNum")), intOf(e.getAsJsonObject().get("itemNumber")), key.equals("icon"), template));
                        }
                    }
                }
            }
        }
        for (JsonElement ce : arr(data, "customers")) {
            for (JsonElement ve : arr(ce.getAsJsonObject(), "vehicles")) {
                for (JsonElement fe : arr(ve.getAsJsonObject(), "files")) {
                    if (intOf(fe.getAsJsonObject().get("fileId")) == id) {
                        return vehicleSlot(str(ve.getAsJsonObject(), "vehicleId"), false, id);
                    }
                }
            }
        }
        return null;
    }

    private void remember(JsonObject handler, Loc loc) {
        if (handler != null && !str(handler, "localFilename").isEmpty()) knownNames.put(str(handler, "localFilename"), loc);
    }

    private int nextFileId() {
        int id = Math.max(intOf(data.get("nextFileId")), 1);
        data.addProperty("nextFileId", id + 1);
        return id;
    }

    private Path bytesPath(JsonObject compact) {
        return filesDir.resolve(intOf(compact.get("fileId")) + "." + cleanExt(str(compact, "ext")));
    }

    private void deleteBytes(JsonObject compact) {
        if (compact == null) return;
        try { Files.deleteIfExists(bytesPath(compact)); } catch (IOException ignored) { }
    }

    private static String cleanExt(String ext) {
        String e = ext.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        return e.isEmpty() ? "JPG" : e.substring(0, Math.min(e.length(), 5));
    }

    /** Makes a picture for every file the data names whose bytes are not in the files folder (the seed's images). */
    private void prepareSeedFiles() throws IOException {
        int maxId = 0;
        List<JsonObject[]> all = new ArrayList<>(); // {handler, isIcon?}
        for (String list : new String[] {"templates", "inspections"}) {
            for (JsonElement ie : arr(data, list)) {
                for (JsonElement e : arr(ie.getAsJsonObject(), "items")) {
                    JsonObject f = obj(e.getAsJsonObject(), "file"), i = obj(e.getAsJsonObject(), "icon");
                    if (f != null) all.add(new JsonObject[] {f, null});
                    if (i != null) all.add(new JsonObject[] {i, i});
                }
            }
        }
        for (JsonElement ce : arr(data, "customers")) {
            for (JsonElement ve : arr(ce.getAsJsonObject(), "vehicles")) {
                for (JsonElement fe : arr(ve.getAsJsonObject(), "files")) all.add(new JsonObject[] {fe.getAsJsonObject(), null});
            }
        }
        for (JsonObject[] h : all) {
            int id = intOf(h[0].get("fileId"));
            maxId = Math.max(maxId, id);
            if (!Files.exists(bytesPath(h[0]))) {
                write(bytesPath(h[0]), h[1] != null ? picture(96, 96, id) : picture(640, 480, id));
            }
        }
        if (intOf(data.get("nextFileId")) <= maxId) data.addProperty("nextFileId", maxId + 1);
    }

    /** A plain picture (no text, so no fonts are needed): a coloured field with a wheel. */
    static byte[] picture(int w, int h, int seed) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color base = Color.getHSBColor((seed * 0.137f) % 1f, 0.45f, 0.85f);
        g.setColor(base);
        g.fillRect(0, 0, w, h);
        int d = Math.min(w, h) * 2 / 3;
        g.setColor(Color.DARK_GRAY);
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.setColor(Color.LIGHT_GRAY);
        g.fillOval((w - d / 2) / 2, (h - d / 2) / 2, d / 2, d / 2);
        g.dispose();
        return jpeg(img);
    }

    /** A JPEG at most 256 pixels on its longer side, made from the stored image (a placeholder if it is not an image). */
    static byte[] thumbnailOf(byte[] content) {
        BufferedImage src;
        try { src = ImageIO.read(new ByteArrayInputStream(content)); } catch (IOException e) { src = null; }
        if (src == null) return picture(256, 192, 7);
        double scale = Math.min(1.0, 256.0 / Math.max(src.getWidth(), src.getHeight()));
        int tw = Math.max(1, (int) Math.round(src.getWidth() * scale)), th = Math.max(1, (int) Math.round(src.getHeight() * scale));
        BufferedImage t = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = t.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, tw, th, Color.WHITE, null);
        g.dispose();
        return jpeg(t);
    }

    private static byte[] jpeg(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ wire forms

    private JsonObject vehicleWire(JsonObject customer, JsonObject vehicle) {
        JsonObject v = vehicle.deepCopy();
        JsonArray files = new JsonArray();
        for (JsonElement f : arr(vehicle, "files")) files.add(vehicleFileWire(f.getAsJsonObject(), str(vehicle, "vehicleId")));
        v.add("files", files);
        JsonObject c = customer.deepCopy();
        c.remove("vehicles");
        v.add("customer", c);
        return v;
    }

    private static JsonObject vehicleFileWire(JsonObject f, String vehicleId) {
        JsonObject w = new JsonObject();
        w.addProperty("vehicleId", vehicleId);
        w.addProperty("isMainVehicleImage", bool(f, "isMainVehicleImage"));
        handlerBase(w, f);
        return w;
    }

    private static JsonObject itemHandlerWire(JsonObject f, boolean icon, int item, String wo, int num, boolean template) {
        JsonObject w = new JsonObject();
        w.addProperty("itemNumber", item);
        w.addProperty("isIcon", icon);
        w.addProperty("inspectNum", num);
        w.addProperty("wasOnServer", f != null);
        w.addProperty("wONumber", wo);
        w.addProperty("isOnTemplate", template);
        w.addProperty("isVelnelorSysFile", false);
        handlerBase(w, f);
        return w;
    }

    private static void handlerBase(JsonObject w, JsonObject f) {
        w.addProperty("fileId", f == null ? 0 : intOf(f.get("fileId")));
        w.addProperty("ext", f == null ? "JPG" : cleanExt(str(f, "ext")));
        w.addProperty("fileDescription", f == null ? "" : str(f, "fileDescription"));
        for (String flag : new String[] {"isAddFile", "wasReplaced", "wasDescriptionUpdated", "wasDeleted", "isLoaded", "isThumbnailLoaded", "hasError"}) {
            w.addProperty(flag, false);
        }
        w.addProperty("errorDescription", "");
        w.addProperty("isEmpty", f == null);
    }

    private static JsonObject inspectionWire(JsonObject i, boolean template) {
        String wo = template ? null : str(i, "wONumber");
        String std = str(i, "stdInspectionNumber");
        int num = template ? 0 : intOf(i.get("inspectNum"));
        JsonObject w = new JsonObject();
        JsonArray items = new JsonArray();
        for (JsonElement e : arr(i, "items")) {
            JsonObject it = e.getAsJsonObject();
            int n = intOf(it.get("itemNumber"));
            JsonObject x = new JsonObject();
            x.addProperty("itemNumber", n);
            x.addProperty("itemDescription", str(it, "itemDescription"));
            x.addProperty("wONumber", wo);
            x.addProperty("comments", str(it, "comments"));
            x.addProperty("status", template ? 0 : intOf(it.get("status")));
            x.add("itemFile", itemHandlerWire(obj(it, "file"), false, n, template ? std : wo, num, template));
            x.add("icon", itemHandlerWire(obj(it, "icon"), true, n, template ? std : wo, num, template));
            x.addProperty("wasFileAdded", false);
            x.addProperty("wasFileDeleted", false);
            x.addProperty("wasFileReplaced", false);
            items.add(x);
        }
        w.add("items", items);
        w.addProperty("inspectNum", num);
        w.addProperty("wONumber", wo);
        w.addProperty("isFirstTimeLoad", false);
        w.addProperty("stdInspectionNumber", std);
        w.addProperty("isTemplate", template);
        w.addProperty("wasAdded", false);
        w.addProperty("name", str(i, "name"));
        if (!template && !str(i, "date").isEmpty()) w.addProperty("date", str(i, "date"));
        return w;
    }

    // ------------------------------------------------------------------ lookups

    private JsonObject findWorkOrder(String woNumber) {
        for (JsonElement e : arr(data, "workOrders")) {
            if (sameWO(str(e.getAsJsonObject(), "wONumber"), woNumber)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The app sends typed work-order numbers left-padded with zeros to 9 digits; the shop's are not. */
    private static boolean sameWO(String a, String b) {
        return a.replaceFirst("^0+(?=.)", "").equals(b.replaceFirst("^0+(?=.)", ""));
    }

    private JsonObject findVehicle(String vehicleId) {
        for (JsonElement ce : arr(data, "customers")) {
            for (JsonElement ve : arr(ce.getAsJsonObject(), "vehicles")) {
                if (str(ve.getAsJsonObject(), "vehicleId").equals(vehicleId)) return ve.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject ownerOf(JsonObject vehicle) {
        for (JsonElement ce : arr(data, "customers")) {
            if (arr(ce.getAsJsonObject(), "vehicles").contains(vehicle)) return ce.getAsJsonObject();
        }
        return null;
    }

    private JsonObject findInspection(String woNumber, int inspectNum) {
        for (JsonElement e : arr(data, "inspections")) {
            JsonObject i = e.getAsJsonObject();
            if (sameWO(str(i, "wONumber"), woNumber) && intOf(i.get("inspectNum")) == inspectNum) return i;
        }
        return null;
    }

    private JsonObject findTemplate(String stdInspectionNumber) {
        for (JsonElement e : arr(data, "templates")) {
            if (str(e.getAsJsonObject(), "stdInspectionNumber").equals(stdInspectionNumber)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject findItem(JsonObject inspection, int itemNumber) {
        for (JsonElement e : arr(inspection, "items")) {
            if (intOf(e.getAsJsonObject().get("itemNumber")) == itemNumber) return e.getAsJsonObject();
        }
        return null;
    }

    // ------------------------------------------------------------------ storage

    synchronized String json() { return pretty.toJson(data); }

    private void save() {
        try {
            Path tmp = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
            Files.writeString(tmp, pretty.toJson(data) + "\n", StandardCharsets.UTF_8);
            try {
                Files.move(tmp, dataFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, dataFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new Fail(500, "The server could not write its data: " + e.getMessage());
        }
    }

    private static void write(Path p, byte[] b) {
        try { Files.write(p, b); } catch (IOException e) { throw new Fail(500, "The server could not store the file: " + e.getMessage()); }
    }

    private static byte[] read(Path p) {
        try { return Files.readAllBytes(p); } catch (IOException e) { throw new Fail(400, "The file was not found on the server."); }
    }

    // ------------------------------------------------------------------ small JSON helpers

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            o.add(k, e);
        }
        return e.getAsJsonArray();
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) return false;
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsInt() != 0 : p.getAsString().trim().equalsIgnoreCase("true");
    }

    static int intOf(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return 0;
        try { return Integer.parseInt(e.getAsString().trim()); } catch (NumberFormatException x) { return 0; }
    }

    /** Status travels as its ordinal (NotSet=0, Pass=1, Warn=2, Fail=3); a name is accepted too. */
    private static int statusOf(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return 0;
        for (int x = 0; x < STATUS_NAMES.length; x++) {
            if (STATUS_NAMES[x].equalsIgnoreCase(e.getAsString().trim())) return x;
        }
        int n = intOf(e);
        return n >= 0 && n < STATUS_NAMES.length ? n : 0;
    }

    private static String normalizeDate(String s) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        try {
            return f.format(f.parse(s.trim()));
        } catch (ParseException e) {
            return f.format(new Date());
        }
    }

    private static boolean contains(String have, String want) {
        return have.toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT));
    }

    private static String digits(String s) { return s.replaceAll("\\D", ""); }
}
