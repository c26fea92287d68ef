// Stand-in for the store's billing client (not rebuilt here): only the members the app calls.
package billing;

public class AcknowledgeParams {
    public final String token;

    private AcknowledgeParams(String token) {
        this.token = token;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String token;

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public AcknowledgeParams build() {
            return new AcknowledgeParams(token);
        }
    }
}
