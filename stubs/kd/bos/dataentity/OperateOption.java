// Stand-in for the platform (kd.bos): a plain in-memory version that lets the plug-ins run.
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
