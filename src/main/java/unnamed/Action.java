package unnamed;

/** A body of work that gives a result. */
public interface Action {
    Object invoke();
}
