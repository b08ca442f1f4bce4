package functions;

public interface FunctionBase {
    int getArity();
}
