package status;

/** Order status codes the service treats as ended. */
public final class OrderStatus {
    public static final int FAILED = 95;
    public static final int COMPLETED = 100;

    private OrderStatus() {
    }

    public static boolean isFinal(Integer status) {
        return status != null && (status == FAILED || status == COMPLETED);
    }
}
