// Stand-in for the platform (kd.bos): a plain in-memory version that lets the plug-ins run.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DataEntityCollection<T> extends ArrayList<T> {
}
