// Stand-in for the platform (kd.bos): a plain in-memory version that lets the plug-ins run.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * The host's part: runs `entity operation` as the platform would, with the plug-ins bound to it in
 * operations.properties; main() runs one operation on the bills of a JSON file and writes them back.
 */
public final class OperationRunner {
    private static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C", "unsubmit", "A", "unaudit", "A");
    private static final Set<String> STORING = Set.of("save", "submit", "audit", "unsubmit", "unaudit", "cancel", "claim", "unclose");
    private static final List<String> LOG = new ArrayList<>();

    private OperationRunner() {
    }

    /** The messages of the runs so far, each with its bill number. */
    public static List<String> log() {
        return LOG;
    }

    /**
     * Loads the bills given by id with the fields the plug-ins select (a save loads them whole),
     * runs the validators (an error stops a bill), then the service with the variables, then the
     * operation's own effect. Returns the bills that passed.
     */
    public static DynamicObject[] run(String entity, String operation, Object[] billsOrIds, Map<String, Object> variables) {
        List<AbstractTmcBizOppValidator> validators = new ArrayList<>();
        List<AbstractTmcBizOppService> services = new ArrayList<>();
        Set<String> fields = new LinkedHashSet<>();
        for (String name : bindings().getProperty(entity + "." + operation, "").split(",")) {
            if (name.isBlank()) {
                continue;
            }
            Object plugin;
            try {
                plugin = Class.forName(name.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load plug-in " + name, e);
            }
            if (plugin instanceof AbstractTmcBizOppValidator) {
                validators.add((AbstractTmcBizOppValidator) plugin);
                fields.addAll(((AbstractTmcBizOppValidator) plugin).getSelector());
            } else {
                services.add((AbstractTmcBizOppService) plugin);
                fields.addAll(((AbstractTmcBizOppService) plugin).getSelector());
            }
        }
        fields.add("billno");
        List<ExtendedDataEntity> passed = new ArrayList<>();
        for (Object billOrId : billsOrIds) {
            if (billOrId instanceof DynamicObject) {
                passed.add(new ExtendedDataEntity((DynamicObject) billOrId));
                continue;
            }
            for (DynamicObject bill : BillStore.load(entity, new QFilter("id", "=", billOrId).toArray())) {
                passed.add(new ExtendedDataEntity("save".equals(operation) ? bill : BillStore.project(bill, fields)));
            }
        }
        for (AbstractTmcBizOppValidator validator : validators) {
            validator.validate(passed.toArray(new ExtendedDataEntity[0]));
            LOG.addAll(validator.getMessages());
            passed.removeIf(validator::hasError);
        }
        DynamicObject[] bills = passed.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        for (AbstractTmcBizOppService service : services) {
            service.setOperationVariable(variables);
            service.process(bills);
        }
        for (DynamicObject bill : bills) {
            if (STATUS.containsKey(operation)) {
                bill.set("billstatus", STATUS.get(operation));
            }
            if (STORING.contains(operation)) {
                BillStore.save(bill);
            } else if ("delete".equals(operation)) {
                BillStore.delete(entity, bill.getPkValue());
                LOG.add(Objects.toString(bill.get("billno"), entity + " " + bill.getPkValue()) + ": deleted");
            }
        }
        return bills;
    }

    private static Properties bindings() {
        Properties bindings = new Properties();
        try (InputStream in = OperationRunner.class.getResourceAsStream("/operations.properties")) {
            bindings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bindings;
    }

    /** Arguments: file.json entity operation id... [name=value...] */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: file.json entity operation id... [name=value...]");
            System.exit(2);
        }
        Path file = Path.of(args[0]);
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            readStore(JsonParser.parseReader(reader).getAsJsonObject());
        }
        List<Object> ids = new ArrayList<>();
        Map<String, Object> variables = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            if (pair.length == 2) {
                variables.put(pair[0], pair[1]);
            } else {
                ids.add(Long.valueOf(args[i]));
            }
        }
        DynamicObject[] passed = run(args[1], args[2], ids.toArray(), variables);
        LOG.forEach(System.out::println);
        System.out.println(passed.length + " of " + ids.size() + " bill(s) passed " + args[1] + " " + args[2]);
        for (DynamicObject bill : BillStore.changed()) {
            System.out.println("changed " + bill.getDataEntityType().getName() + " " + toJson(bill));
        }
        JsonObject store = new JsonObject();
        BillStore.all().forEach((entity, bills) -> {
            JsonArray array = new JsonArray();
            bills.values().forEach(bill -> array.add(toJson(bill)));
            store.add(entity, array);
        });
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            new GsonBuilder().setPrettyPrinting().create().toJson(store, writer);
        }
    }

    /** Fills the store from {entity: [bills]}; the bills read are not counted as changed. */
    public static void readStore(JsonObject store) {
        BillStore.clear();
        store.entrySet().forEach(e -> e.getValue().getAsJsonArray()
                .forEach(bill -> BillStore.save(toBill(e.getKey(), bill.getAsJsonObject()))));
        BillStore.changed().clear();
    }

    /** An object with "ref" is a reference, an array holds entry rows, a number is a Long or a BigDecimal. */
    private static DynamicObject toBill(String entity, JsonObject json) {
        DynamicObject bill = new DynamicObject(json.has("ref") ? json.get("ref").getAsString() : entity);
        json.entrySet().stream().filter(e -> !"ref".equals(e.getKey()))
                .forEach(e -> bill.set(e.getKey(), toValue(e.getKey(), e.getValue())));
        return bill;
    }

    private static Object toValue(String field, JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            return toBill(field, json.getAsJsonObject());
        }
        if (json.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            json.getAsJsonArray().forEach(row -> rows.add(toBill(field, row.getAsJsonObject())));
            return rows;
        }
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isNumber()) {
            String text = value.getAsString();
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        return value.getAsString();
    }

    private static JsonObject toJson(DynamicObject bill) {
        JsonObject json = new JsonObject();
        bill.getValues().forEach((field, value) -> json.add(field, toJson(value)));
        return json;
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof DynamicObject) {
            JsonObject ref = new JsonObject();
            ref.addProperty("ref", ((DynamicObject) value).getDataEntityType().getName());
            ref.add("id", toJson(((DynamicObject) value).getPkValue()));
            return ref;
        }
        if (value instanceof DynamicObjectCollection) {
            JsonArray rows = new JsonArray();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
            return rows;
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return new JsonPrimitive(text.endsWith(" 00:00:00") ? text.substring(0, 10) : text);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        return value instanceof Boolean ? new JsonPrimitive((Boolean) value) : new JsonPrimitive(value.toString());
    }
}
