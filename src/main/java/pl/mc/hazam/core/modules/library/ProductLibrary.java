/*
 * Serves catalogue browsing, product installs and two-step uninstalls, running each request as a
 * job on a single background worker, one job at a time. operation is the gate: while a job runs or
 * after close it returns a future that has already failed, rather than queuing the work. Catalogue
 * pages come through fetch, which queries the account service, parses the reply and passes every
 * release to the publisher trust. install downloads and inspects an artifact before handing it to
 * the journal. An uninstall first needs a per-actor token from removal, which confirm must present
 * within two minutes.
 */
package pl.mc.hazam.core.modules.library;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import pl.mc.hazam.core.modules.accounts.AccountService;
import pl.mc.hazam.core.modules.concurrent.IdleWorker;
import pl.mc.hazam.core.modules.discovery.InstalledProduct;
import pl.mc.hazam.core.modules.updates.PublisherTrust;
import pl.mc.hazam.core.modules.updates.UpdateFiles;
import pl.mc.hazam.core.modules.updates.UpdateJournal;

/**
 * Loads signed product catalogue pages and prepares artifacts with the update
 * journal.
 */
public final class ProductLibrary implements AutoCloseable {
    private final AccountService accounts;
    private final String minecraft;
    /**
     * Keyed by product code; the constructor's toUnmodifiableMap throws on two products with the
     * same code.
     */
    private final Map<String,InstalledProduct> products;
    /**
     * Jar paths keyed by product code; removal needs an entry here as well as in products.
     */
    private final Map<String,Path> installed;
    private final PublisherTrust trust;
    private final UpdateJournal journal;
    private final Consumer<UpdateJournal.Plan> verifier;
    public record Listing(LibraryData.Page page,Map<String,UpdateJournal.Plan> plans){}
    public record Removal(String token,String actor,String code,String category,int page,
            String approvedHash,long expires){}
    private final ExecutorService worker=IdleWorker.single("hc-product-library",1);
    /**
     * removals holds at most one pending token per actor. It and both flags are guarded by this
     * object's monitor.
     */
    private final Map<String,Removal> removals=new HashMap<>(); private boolean busy,closed;

    /** @param verifier extra environment checks performed before storing a plan */
    public ProductLibrary(AccountService accounts,String minecraft,
            List<InstalledProduct> products,Map<String,Path> installed,PublisherTrust trust,
            UpdateJournal journal,Consumer<UpdateJournal.Plan> verifier){
        this.accounts=accounts; this.minecraft=minecraft;
        this.products=products.stream().collect(Collectors.toUnmodifiableMap(
                InstalledProduct::code,p->p));
        this.installed=Map.copyOf(installed); this.trust=trust; this.journal=journal;
        this.verifier=verifier;
    }
    /**
     * busy is set under the lock before the job is submitted and cleared under the same lock in
     * the worker's finally block, so the next call can run only once the job has ended. Checked
     * exceptions are wrapped in CompletionException so the future completes exceptionally.
     */
    private synchronized <T> CompletableFuture<T> operation(final Callable<T> work){
        if(busy||closed)return CompletableFuture.failedFuture(new IOException("busy"));
        busy=true; return CompletableFuture.supplyAsync(()->{try{return work.call();}
        catch(Exception failure){throw new CompletionException(failure);}
        finally{synchronized(this){busy=false;}}},worker);
    }
    public CompletableFuture<LibraryData.Page> page(String category,int page,String code){
        return operation(()->fetch(category,page,code));
    }
    public CompletableFuture<Listing> browse(String category,int page){
        // Pairs the page with the journal's pending plans, read in the same job.
        return operation(()->new Listing(fetch(category,page,""),journal.pendingPlans()));
    }
    /**
     * Blocks up to 35 seconds for the reply, and a TimeoutException fails the job. Any exception
     * from trust.verify on one entry fails the whole page.
     */
    private LibraryData.Page fetch(String category,int page,String code)throws Exception{
        LibraryData.Page result=LibraryData.parse(accounts.library(LibraryData.query(
                category,page,code)).get(35,TimeUnit.SECONDS),minecraft,category);
        for(LibraryData.Entry entry:result.items())trust.verify(entry.release());
        return result;
    }
    public CompletableFuture<UpdateJournal.Plan> install(String category,String code){
        return operation(()->{
            // A product already installed or with a pending journal plan cannot be prepared again.
            if(products.containsKey(code)||journal.pending(code))
                throw new IOException("already-prepared");
            // Only page 1, filtered by the product code, is searched; if the code is not among its
            // items the install fails as "unavailable".
            LibraryData.Entry entry=fetch(category,1,code).items().stream()
                    .filter(value->value.code().equals(code)).findFirst()
                    .orElseThrow(()->new IOException("unavailable"));
            // Creating and then deleting the file reserves a unique name while leaving the path
            // free for the download to write.
            Path temporary=Files.createTempFile("hc-product-",".tmp"); Files.delete(temporary);
            try{
                CompletableFuture<Void> download=accounts.downloadLibrary(entry.release(),temporary);
                // On interruption or after 125 seconds the download is cancelled before
                // rethrowing; other download failures surface as ExecutionException.
                try{download.get(125,TimeUnit.SECONDS);}catch(InterruptedException|TimeoutException interrupted){
                    download.cancel(true);throw interrupted;}
                // The mod id from the jar must be well formed and must not belong to any installed
                // product.
                JsonObject descriptor=UpdateFiles.jarDescriptor(temporary);
                String modId=descriptor.get("id").getAsString();
                if(!modId.matches("[a-z][a-z0-9_-]{1,63}")
                        ||products.values().stream().anyMatch(p->p.modId().equals(modId)))
                    throw new IOException("already-installed");
                // If custom exists but has no hazam_product member, getAsJsonObject returns null
                // and the fixed table below is used instead.
                JsonObject custom=descriptor.has("custom")
                        ?descriptor.getAsJsonObject("custom").getAsJsonObject("hazam_product"):null;
                // Artifacts without custom product metadata are identified by their known mod ids.
                String declared=custom==null?Map.of("hazam_core","HC","multiworld_hazam_manager",
                        "HMM","hazam_web_editor","HWE","hazam_home","HH").get(modId)
                        :custom.get("code").getAsString();
                // A mod id that is neither in the table nor carries custom metadata gives declared
                // null, which fails this check. The edition is compared only when custom metadata
                // is present.
                if(!code.equals(declared)||custom!=null&&!entry.release().edition().equals(
                        custom.get("edition").getAsString()))
                    throw new IOException("Artifact product identity mismatch");
                // The version comes from the jar and the edition from the signed release. The
                // constructor throws IllegalArgumentException for an edition other than BASIC or
                // PRO, which fails the job.
                InstalledProduct product=new InstalledProduct(code,modId,
                        descriptor.get("version").getAsString(),entry.release().edition());
                UpdateFiles.jarMetadata(temporary,modId,entry.release().version());
                // The draft is shown only to verifier; the journal is given the product, file and
                // release separately.
                UpdateJournal.Plan draft=new UpdateJournal.Plan("install",code,modId,
                        entry.release().filename(),"","",temporary.toString(),
                        entry.release().sha256(),entry.release().version().toString(),
                        entry.release(),"PREPARED","");
                verifier.accept(draft);
                // Checked again under the lock just before committing, so a close during the
                // download stops the install.
                synchronized(this){if(closed)throw new IOException("stopped");}
                return journal.install(product,temporary,entry.release());
            }finally{Files.deleteIfExists(temporary);}
        });
    }
    public CompletableFuture<Removal> removal(String actor,String code,String category,int page){
        // Both installed metadata and a jar path are required for the product.
        return operation(()->{InstalledProduct product=products.get(code);Path path=installed.get(code);
            if(product==null||path==null)throw new IOException("regular-jar-required");
            if(journal.pending(code))throw new IOException("already-prepared");
            UpdateJournal.Plan draft=new UpdateJournal.Plan("uninstall",code,product.modId(),
                    path.getFileName().toString(),"",product.version(),path.toString(),"","",
                    null,"PREPARED","");
            verifier.accept(draft);
            // The jar's current hash is recorded, and confirm passes it to the journal. The token
            // expires two minutes from now on the nanoTime clock.
            Removal removal=new Removal(UUID.randomUUID().toString(),actor,code,category,page,
                    UpdateFiles.sha256(path),System.nanoTime()+TimeUnit.MINUTES.toNanos(2));
            // Expired tokens are pruned first. With 64 live tokens a new actor is refused, while
            // an actor who already holds one simply has it replaced.
            synchronized(this){removals.values().removeIf(value->value.expires()<=System.nanoTime());
                if(removals.size()>=64&&!removals.containsKey(actor))throw new IOException("busy");
                removals.put(actor,removal);}return removal;});
    }
    public CompletableFuture<UpdateJournal.Plan> confirm(String actor,String token){
        Removal removal;
        // The token is checked and removed under the lock before any job starts, so it works only
        // once. If operation then rejects the job as busy, a new removal is needed.
        synchronized(this){removal=removals.get(actor);
            if(removal==null||!removal.token().equals(token)||removal.expires()<=System.nanoTime())
                return CompletableFuture.failedFuture(new IOException("expired"));
            removals.remove(actor);}
        // The plan is rebuilt from current state and checked by verifier again before the journal
        // uninstalls with the approved hash.
        return operation(()->{InstalledProduct product=products.get(removal.code());
            Path path=installed.get(removal.code());
            verifier.accept(new UpdateJournal.Plan("uninstall",product.code(),product.modId(),
                    path.getFileName().toString(),"",product.version(),path.toString(),"","",
                    null,"PREPARED",""));
            return journal.uninstall(product,path,removal.approvedHash());});
    }
    public CompletableFuture<Void> cancel(String code){
        return operation(()->{journal.cancel(code);return null;});
    }
    public CompletableFuture<Map<String,UpdateJournal.Plan>> plans(){
        return operation(journal::pendingPlans);
    }
    /**
     * Drops an actor's pending token without using the worker.
     */
    public synchronized void forget(String actor){removals.remove(actor);}
    /**
     * shutdownNow interrupts a running job, and closed makes later operation calls fail at once.
     */
    @Override public synchronized void close(){closed=true;removals.clear();worker.shutdownNow();}
}
