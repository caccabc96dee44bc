package raldatro.operation;

/**
 * Told once when all commands of an operation have run.
 */
public abstract class SimpleOperationObserver {

    public abstract void onOperationFinished(Operation operation, OperationResults results);
}
