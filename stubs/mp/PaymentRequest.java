// Stand-in for the Fortumo SDK's PaymentRequest and its builder: what to pay for.
package mp;

public class PaymentRequest {
    String serviceId;
    String secret;
    String productName;
    String displayString;
    int type;

    public static class PaymentRequestBuilder {
        private final PaymentRequest request = new PaymentRequest();

        public void setService(String serviceId, String secret) {
            request.serviceId = serviceId;
            request.secret = secret;
        }

        public void setProductName(String productName) {
            request.productName = productName;
        }

        public void setDisplayString(String displayString) {
            request.displayString = displayString;
        }

        public void setType(int type) {
            request.type = type;
        }

        public PaymentRequest build() {
            return request;
        }
    }
}
