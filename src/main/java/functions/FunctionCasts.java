package functions;

public final class FunctionCasts {
    /** Throws a ClassCastException unless function is null or takes arity arguments. */
    public static void checkArity(int arity, Object function) {
        if (function != null && ((FunctionBase) function).getArity() != arity) {
            throw new ClassCastException(function + " is not a function of arity " + arity);
        }
    }
}
