// Stand-in for the platform (kd.bos): a plain in-memory version that lets the plug-ins run.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.BillStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** Copies of the matching bills with the fields named (comma separated), references filled. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return BillStore.load(entity, filters).stream()
                .map(bill -> BillStore.project(bill, Arrays.asList(fields.split(","))))
                .toArray(DynamicObject[]::new);
    }
}
