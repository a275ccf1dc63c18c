// Stand-in for the platform (kd.bos): a plain in-memory version that lets the plug-ins run.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
