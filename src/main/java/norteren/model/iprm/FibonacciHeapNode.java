package norteren.model.iprm;

/**
 * A node in a circular doubly linked list of siblings, with a pointer to one child.
 */
public class FibonacciHeapNode<T> {

    T data;
    double value;

    // First child
    FibonacciHeapNode<T> child;
    // Left sibling
    FibonacciHeapNode<T> left;
    // Parent
    FibonacciHeapNode<T> parent;
    // Right sibling
    FibonacciHeapNode<T> right;
    // True if this node has had a child removed since this node was added to its parent
    boolean mark;

    // Key value
    double key;
    // Number of children
    int degree;

    /**
     * Creates a node with the specified data and key
     * 
     * @param data Node data
     * @param key Value of the node
     */
    public FibonacciHeapNode(T data, double key) {
        // A new node is its own left and right sibling, a list of one.
        this.left = this;        // Initially no siblings exist
        this.right = this;
        this.data = data;
        this.key = key;
        // The value field is separate from the key and starts at zero.
        this.value = 0;
    }

    /**
     * Gets the key value of the node
     * 
     * @return Gets the node's key value
     */
    public final double getKey() {
        return this.key;
    }

    /**
     * Gets the node's data object
     * @return The node's data
     */
    final public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return Double.toString(key);
    }
}
