/*
 * Base class of the guarantee tests: before each test it reloads the store from the example JSON
 * and clears the operation log, and it offers helpers that run operations, read stored bills and
 * rows, and match log lines. Error checks look for lines holding ": error: " and the text, across
 * every run in the test.
 */
package kd.tmc.gm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.BillStore;
import kd.bos.host.OperationRunner;
import kd.bos.orm.query.QFilter;

/** Each test starts from the bills of examples/guarantee.json and runs operations as the host does. */
abstract class JobTest {

    @BeforeEach
    void loadExampleBills() throws IOException {
        try (Reader reader = Files.newBufferedReader(Path.of("examples/guarantee.json"), StandardCharsets.UTF_8)) {
            OperationRunner.readStore(JsonParser.parseReader(reader).getAsJsonObject());
        }
        OperationRunner.log().clear();
    }

    /** Runs the operation on ids or bills; "name=value" arguments become the operation's variables. */
    static int run(String entity, String operation, Object... billsOrIds) {
        List<Object> bills = new ArrayList<>();
        Map<String, Object> variables = new HashMap<>();
        for (Object arg : billsOrIds) {
            if (arg instanceof String) {
                // The limit of 2 keeps any further = inside the value; each string argument must
                // contain =.
                String[] pair = ((String) arg).split("=", 2);
                variables.put(pair[0], pair[1]);
            } else {
                bills.add(arg);
            }
        }
        // The tests read the length of what OperationRunner.run returns as the number of bills
        // that passed.
        return OperationRunner.run(entity, operation, bills.toArray(), variables).length;
    }

    /** The stored bill itself, or null. */
    static DynamicObject stored(String entity, long id) {
        // Looks up the id through the generic field filter and keeps the first match.
        List<DynamicObject> bills = stored(entity, "id", id);
        return bills.isEmpty() ? null : bills.get(0);
    }

    static List<DynamicObject> stored(String entity, String field, Object value) {
        return BillStore.stored(entity, new QFilter(field, "=", value).toArray());
    }

    static DynamicObject row(DynamicObject bill, String entry) {
        return bill.getDynamicObjectCollection(entry).get(0);
    }

    static DynamicObject ref(String entity, long id) {
        // A bare reference holding only the id, for fields that point at another bill.
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", id);
        return ref;
    }

    static void assertAmount(long expected, DynamicObject bill, String field) {
        // compareTo ignores scale, so 2000 matches 2000.00.
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(bill.getBigDecimal(field)), field + " = " + bill.get(field));
    }

    static String day(DynamicObject bill, String field) {
        // Formats in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate(field));
    }

    /** Each text is found in an error message of the runs so far. */
    static void assertErrors(String... texts) {
        for (String text : texts) {
            assertTrue(OperationRunner.log().stream().anyMatch(m -> m.contains(": error: ") && m.contains(text)),
                    text + " not in " + OperationRunner.log());
        }
    }

    static void assertNoErrors() {
        assertTrue(OperationRunner.log().stream().noneMatch(m -> m.contains(": error: ")), OperationRunner.log().toString());
    }
}
