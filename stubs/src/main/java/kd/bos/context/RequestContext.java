// Stand-in for the platform's request context: the current user, org, language and trace id, set by whoever starts the stand-in.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    /**
     * A context nobody has filled in reports user "0", tenant "tenant", account "account" and
     * zh_CN, while the platform takes these from the signed-in session.
     */
    private String userId = "0";
    private long orgId;
    private String tenantId = "tenant";
    private String accountId = "account";
    private Lang lang = new Lang("zh_CN");
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = new RequestContext();
        copy.userId = ctx.userId;
        copy.orgId = ctx.orgId;
        copy.tenantId = ctx.tenantId;
        copy.accountId = ctx.accountId;
        copy.lang = ctx.lang;
        set(copy);
        return copy;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Lang getLang() {
        return lang;
    }
}
