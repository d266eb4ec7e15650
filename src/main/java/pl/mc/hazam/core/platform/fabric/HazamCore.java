/*
 * Wires the HazaM server services into Fabric's command, lifecycle, connection and tick events.
 * Setup loads configuration, messages and settings, discovers installed products and builds the
 * account, report, settings and library command adapters. The catalog, update service, installer
 * and library are only built once the server has started. Shared fields are read by event
 * callbacks and replaced through applyConfiguration when settings change. Shutdown runs in two
 * stages: SERVER_STOPPING closes services, then SERVER_STOPPED hands approved updates to the
 * installer. An exception during setup is logged by class name and skips the registrations after
 * it.
 */
package pl.mc.hazam.core.platform.fabric;

import java.time.Clock;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.mc.hazam.core.api.localization.GlobalLanguage;
import pl.mc.hazam.core.modules.accounts.AccountService;
import pl.mc.hazam.core.modules.configuration.CoreConfiguration;
import pl.mc.hazam.core.modules.configuration.CoreSettings;
import pl.mc.hazam.core.modules.discovery.InstalledProduct;
import pl.mc.hazam.core.modules.library.ProductLibrary;
import pl.mc.hazam.core.modules.localization.CoreMessages;
import pl.mc.hazam.core.modules.statistics.StatisticsClient;
import pl.mc.hazam.core.modules.statistics.StatisticsService;
import pl.mc.hazam.core.modules.updates.CatalogClient;
import pl.mc.hazam.core.modules.updates.CoreUpdater;
import pl.mc.hazam.core.modules.updates.PublisherTrust;
import pl.mc.hazam.core.modules.updates.UpdateJournal;
import pl.mc.hazam.core.modules.updates.UpdateService;

/** Fabric integration. An initialization failure disables HazaM services for the server only; other mods remain loaded. */
public final class HazamCore implements DedicatedServerModInitializer {
    public static final String MOD_ID = "hazam_core";
    private static final Logger LOGGER = LoggerFactory.getLogger("HazaMCore");
    /**
     * The update service and installer are volatile and copied to a local before use, because
     * shutdown sets them to null; nextCheck is a System.nanoTime deadline and ticks counts server
     * ticks.
     */
    private volatile UpdateService updates; private CatalogClient catalog; private volatile CoreUpdater updater; private long nextCheck; private int ticks;
    /**
     * These are filled during initialization or SERVER_STARTED and stay null until then; several
     * are set back to null on stop, so callbacks check them first.
     */
    private StatisticsService statistics; private ReportCommands reports; private AccountService accounts; private AccountCommands accountCommands; private volatile CoreConfiguration configuration; private CoreSettings settings; private List<InstalledProduct> installedProducts; private String minecraftVersion; private volatile ProductLibrary library;
    @Override public void onInitializeServer() {
        // This lookup runs outside the try, so a missing own mod container throws out of the
        // initializer instead of only disabling services.
        var module = FabricLoader.getInstance().getModContainer(MOD_ID).orElseThrow();
        var version = module.getMetadata().getVersion().getFriendlyString();
        try {
            var loader = FabricLoader.getInstance();
            configuration = CoreConfiguration.load(loader.getConfigDir().resolve("hazam-core"), LOGGER::info);
            var i18n = CoreMessages.load(loader.getConfigDir().resolve("hazam-core"), configuration.language());
            settings = new CoreSettings(loader.getConfigDir().resolve("hazam-core"), configuration, i18n);
            var settingsCommands = new SettingsCommands(settings, i18n, this::applyConfiguration, LOGGER);
            GlobalLanguage.publish(configuration.language(), failure -> LOGGER.warn("Global language listener failed: {}",
                    failure.getClass().getSimpleName()));
            var products = FabricProductDiscovery.discover();
            installedProducts = products;
            var minecraft = FabricLoader.getInstance().getModContainer("minecraft").orElseThrow().getMetadata().getVersion().getFriendlyString();
            minecraftVersion = minecraft;
            accounts = new AccountService(loader.getConfigDir().resolve("hazam-core/account"), "FABRIC", minecraft,
                    version, configuration.requestTimeoutSeconds(), LOGGER);
            accountCommands = new AccountCommands(accounts, i18n);
            // The library is passed as a supplier because it exists only between SERVER_STARTED
            // and SERVER_STOPPING; each command reads the current value.
            var libraryCommands = new LibraryCommands(() -> library, i18n, products, LOGGER);
            reports = new ReportCommands(i18n, products, minecraft, loader.getConfigDir().resolve("hazam-core/reports"),
                    configuration.requestTimeoutSeconds());
            var notifications = new UpdateNotifications(i18n);
            // The updates-enabled flag is checked on each click, so a settings change takes effect
            // without rebinding; when disabled, the handler receives null services.
            UpdateMenuClicks.bind((actor, request) -> UpdateCommands.click(actor.createCommandSourceStack(), request,
                    i18n, configuration.updatesEnabled() ? updates : null, configuration.updatesEnabled() ? updater : null));
            CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> CoreCommands.register(dispatcher,
                    i18n, products, () -> configuration.updatesEnabled() ? updates : null, () -> configuration.updatesEnabled()
                    ? updater : null, settingsCommands, reports, accountCommands, libraryCommands));
            ServerLifecycleEvents.SERVER_STARTED.register(server -> {
                // Product licensing needs the running server, so account synchronization and start
                // wait for SERVER_STARTED.
                accounts.synchronizeProducts(FabricProductLicensing.create(products, version, server, LOGGER));
                accounts.start();
                LOGGER.info("HazaM Core {} started: engine=FABRIC, minecraft={}, products={}",
                        version, minecraft, products.size());
                products.forEach(product -> LOGGER.info("Installed HazaM product: code={}, version={}, edition={}",
                        product.code(), product.version(), product.edition()));
                configureStatistics(configuration);
                catalog = new CatalogClient(minecraft, configuration.requestTimeoutSeconds());
                updates = new UpdateService(products, catalog::lookup, LOGGER, configuration.debug());
                // Results are delivered through server.execute, and the configuration is checked
                // again at that moment, so a later settings change still applies.
                updates.observe(results -> {
                    if (!server.isStopped()) server.execute(() -> {
                        if (configuration.updatesEnabled() && configuration.notifyAdmins())
                            notifications.all(server, results);
                    });
                });
                // If trust, journal or installed-JAR preparation fails, updater and library stay
                // null, while release checks through the update service keep working.
                try {
                    var trust = PublisherTrust.bundled();
                    var journal = new UpdateJournal(loader.getConfigDir().resolve("hazam-core/updates"),
                            loader.getGameDir().resolve("mods"), trust);
                    var installed = FabricUpdateSupport.installed(products);
                    updater = new CoreUpdater(products, installed, catalog, trust, journal, LOGGER, FabricUpdateSupport::verifyDependencies);
                    library = new ProductLibrary(accounts, minecraft, products, installed, trust, journal, FabricUpdateSupport::verifyDependencies);
                } catch (Exception failure) { LOGGER.error("Update preparation unavailable: {}", failure.getClass().getSimpleName()); }
                // The first periodic check is one interval after start; with checkIntervalMinutes
                // 60 the deadline is now plus 3,600,000,000,000 ns.
                nextCheck = System.nanoTime() + TimeUnit.MINUTES.toNanos(configuration.checkIntervalMinutes());
                if (configuration.updatesEnabled() && configuration.checkOnStart()) updates.check();
                if (!configuration.updatesEnabled()) LOGGER.info("Release checks are disabled by configuration.");
            });
            ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
                // The service is read once into a local so a stop that nulls the field cannot take
                // effect between the null check and the snapshot call.
                var service = updates; if (configuration.updatesEnabled() && configuration.notifyAdmins() && service != null)
                    notifications.player(handler.getPlayer(), service.snapshot());
            });
            ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
                notifications.forget(handler.getPlayer().getUUID());
                // Per-player state in the installer and library is keyed by the UUID string, so it
                // is dropped here when the player leaves.
                var installer = updater; if (installer != null) installer.forget(handler.getPlayer().getUUID().toString());
                if (library != null) library.forget(handler.getPlayer().getUUID().toString());
            });
            ServerTickEvents.END_SERVER_TICK.register(server -> {
                // Everything below runs only on every twentieth tick, once per second at the
                // normal 20 ticks per second.
                if (++ticks % 20 != 0) return;
                if (accountCommands != null) accountCommands.tick(server);
                var service = updates; if (configuration.updatesEnabled() && service != null && System.nanoTime() >= nextCheck) {
                    // The deadline moves forward before the check starts, so a slow check is not
                    // started again on the next second.
                    nextCheck = System.nanoTime() + TimeUnit.MINUTES.toNanos(configuration.checkIntervalMinutes());
                    service.check();
                }
            });
            ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
                // Click bindings are cleared first so no menu click reaches a service while it is
                // being closed.
                UpdateMenuClicks.clear();
                CoreMenuClicks.clear(); LicenseMenuClicks.clear(); SettingsMenuClicks.clear(); LibraryMenuClicks.clear();
                if (library != null) { library.close(); library = null; }
                if (settings != null) settings.close();
                if (accounts != null) { accounts.close(); accounts = null; }
                if (reports != null) { reports.close(); reports = null; }
                if (statistics != null) { statistics.close(); statistics = null; }
                // The field is cleared before closing so readers that copy it see null instead of
                // a closed service.
                var current = updates; updates = null; if (current != null) current.close();
                // The installer is closed but kept in the field, because SERVER_STOPPED still
                // needs it to apply deferred updates.
                var installer = updater; if (installer != null) installer.close();
                if (catalog != null) { catalog.close(); catalog = null; }
                LOGGER.info("HazaM Core services stopped.");
            });
            ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
                var installer = updater; updater = null;
                if (installer != null) {
                    // Work that could not be applied in-process is deferred to after exit using
                    // the core's own JAR under code HC; without that JAR a non-empty queue is only
                    // logged and kept.
                    var deferred = installer.applyAfterStop();
                    var coreJar = FabricUpdateSupport.installed(products).get("HC");
                    if (coreJar != null) installer.deferAfterExit(deferred, coreJar);
                    else if (!deferred.isEmpty()) LOGGER.error("UPDATE AFTER_EXIT unavailable: HC is not a regular installed JAR; approved queue retained");
                }
            });
        } catch (Exception failure) {
            LOGGER.error("HazaM Core services disabled: configuration/localization initialization failed ({})", failure.getClass().getSimpleName());
        }
    }
    /**
     * Called by the settings commands: it swaps the configuration, pushes timeouts and the debug
     * flag into live services, and resets the check deadline only when the interval or enabled
     * flag changed. For example, changing the interval from 60 to 30 schedules the next check 30
     * minutes from now.
     */
    private void applyConfiguration(CoreConfiguration next) {
        var previous = configuration; configuration = next;
        if (catalog != null) catalog.configureTimeout(next.requestTimeoutSeconds());
        if (updates != null) updates.configureDebug(next.debug());
        if (accounts != null) accounts.configureTimeout(next.requestTimeoutSeconds());
        if (reports != null) reports.configureTimeout(next.requestTimeoutSeconds());
        configureStatistics(next);
        if (previous.checkIntervalMinutes() != next.checkIntervalMinutes() || previous.updatesEnabled() != next.updatesEnabled())
            nextCheck = System.nanoTime() + TimeUnit.MINUTES.toNanos(next.checkIntervalMinutes());
    }
    /**
     * Has three cases: disabled closes and drops the service, enabled with a running service only
     * reconfigures it, and enabled without one creates and starts a new service. The new service
     * uses installedProducts and minecraftVersion, which initialization sets before the server
     * starts.
     */
    private void configureStatistics(CoreConfiguration config) {
        if (!config.statisticsEnabled()) {
            if (statistics != null) { statistics.close(); statistics = null; }
            LOGGER.info("Usage statistics disabled; no new reports will be sent.");
        } else if (statistics != null) statistics.configure(config.debug(), config.requestTimeoutSeconds());
        else {
            // The receipt callback logs the accepted, ignored and excluded product lists from each
            // statistics response.
            var client = new StatisticsClient(config.requestTimeoutSeconds(), receipt -> {
                LOGGER.info("Usage statistics receipt: status={} products={} ignored={} hour_utc={}",
                        receipt.status(), String.join(",", receipt.accepted()),
                        String.join(",", receipt.ignored()), receipt.hourUtc());
                if (!receipt.ignored().isEmpty()) LOGGER.warn(
                        "Usage statistics skipped products={}; register/repair these products in the HazaM service panel",
                        String.join(",", receipt.ignored()));
                if (!receipt.excluded().isEmpty()) LOGGER.info(
                        "Usage statistics rejected special products={} after policy change; no statistics stored",
                        String.join(",", receipt.excluded()));
            }, policy -> {
                // The policy callback warns about ignored products and logs the ones the policy
                // excludes.
                if (!policy.ignored().isEmpty()) LOGGER.warn(
                        "Usage statistics skipped products={}; register/repair these products in the HazaM service panel",
                        String.join(",", policy.ignored()));
                if (!policy.excluded().isEmpty()) LOGGER.info(
                        "Usage statistics excluded special products={}; no release metadata sent",
                        String.join(",", policy.excluded()));
            });
            statistics = new StatisticsService(false, FabricLoader.getInstance().getConfigDir()
                    .resolve("hazam-core/statistics"), installedProducts, minecraftVersion, LOGGER, config.debug(),
                    Clock.systemUTC(), client);
            statistics.start();
            LOGGER.info("Usage statistics enabled: anonymous product versions only; local preview removed.");
        }
    }
}
