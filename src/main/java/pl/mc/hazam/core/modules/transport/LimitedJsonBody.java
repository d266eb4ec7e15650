package pl.mc.hazam.core.modules.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

/** Collects a small response body in memory and fails once it grows past the limit. */
public final class LimitedJsonBody implements HttpResponse.BodySubscriber<byte[]> {
    private final CompletableFuture<byte[]> body = new CompletableFuture<>();
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final int maximum;
    private Flow.Subscription subscription;

    public LimitedJsonBody(int maximum) {
        if (maximum < 1) throw new IllegalArgumentException("Invalid response limit");
        this.maximum = maximum;
    }

    @Override public CompletionStage<byte[]> getBody() { return body; }
    @Override public synchronized void onSubscribe(Flow.Subscription value) {
        subscription = value;
        if (body.isDone()) value.cancel(); else value.request(1);
    }
    @Override public synchronized void onNext(List<ByteBuffer> items) {
        if (body.isDone()) return;
        for (ByteBuffer item : items) {
            if (item.remaining() > maximum - buffer.size()) { fail(new IOException("Response exceeds limit")); return; }
            byte[] chunk = new byte[item.remaining()]; item.get(chunk); buffer.writeBytes(chunk);
        }
        subscription.request(1);
    }
    @Override public synchronized void onComplete() { body.complete(buffer.toByteArray()); }
    @Override public void onError(Throwable failure) { fail(failure); }
    private synchronized void fail(Throwable failure) {
        if (subscription != null) subscription.cancel();
        body.completeExceptionally(failure);
    }
}
