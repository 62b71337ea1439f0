package selviria.device;

/** A task the device schedulers run. */
public interface Function {
    void invoke();
}
