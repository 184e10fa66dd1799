/*
 * Runs a daily-reward plugin on the Bukkit server. Enabling loads and migrates config.yml and
 * messages.yml, validates them, loads data.yml and recovers the claim journal, then wires
 * handlers, listeners, commands, timers and PlaceholderAPI expansions. A problem never stops
 * startup. Instead it is recorded as a fail-safe cause keyed by FailSafeCause, and the step that
 * later succeeds clears its own cause. Player data lives in one in-memory YAML tree guarded by
 * dataLock: edits bump a revision through markDataDirty, and snapshots are written synchronously
 * or through AsyncDataWriter, with revisions deciding when the dirty flag may clear.
 * refreshRuntime repeats the load sequence in place after flushing pending data.
 */
package com.priretia.rewardslite;

import com.priretia.rewardslite.migration.ConfigMigrator;
import com.priretia.rewardslite.migration.DataMigrator;
import com.priretia.rewardslite.migration.ManagedResourceUpdater;
import com.priretia.rewardslite.migration.MessagesMigrator;
import com.priretia.rewardslite.rewardgroup.RewardGroupResolver;
import com.priretia.rewardslite.rewardpool.RandomRewardResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owns every shared component; other classes reach configuration, messages, data and services
 * through its getters. Fields stay null until onEnable reaches the step that builds them, and
 * onEnable returns early when config migration fails.
 */
public class RewardsLite extends JavaPlugin {

  /**
   * enterFailSafeMode(String) matches these leading prefixes to pick the CONFIG or DATA cause and
   * strips them from the stored reason; text without either prefix maps to RUNTIME.
   */
  private static final String FAILSAFE_CONFIG_PREFIX = "CONFIG: ";
  private static final String FAILSAFE_DATA_PREFIX = "DATA: ";

  /**
   * Starts as an empty YamlConfiguration so getRuntimeConfig never returns null before the first
   * strict load. It is replaced only when reloadRuntimeConfig succeeds, so a failed reload keeps
   * the previous settings.
   */
  private FileConfiguration runtimeConfig = new YamlConfiguration();

  /**
   * Holds the bundled messages.yml attached as defaults. It keeps its previous value when a later
   * strict load fails.
   */
  private YamlConfiguration messages;
  private File messagesFile;

  /**
   * Null whenever the last load failed; every method that reads it checks for null first.
   */
  private FileConfiguration data;
  private File dataFile;

  private RewardExecutionService rewardExecutionService;
  private RewardManager rewardManager;
  private InventoryHandler inventoryHandler;
  private PlaceholderHandler placeholderHandler;
  private RandomRewardResolver randomRewardResolver;
  private RewardGroupResolver rewardGroupResolver;
  private ClaimTransactionManager claimTransactionManager;

  /**
   * Only expansions whose register call returned true are kept, so unregisterPlaceholderAPI undoes
   * exactly those.
   */
  private final List<RewardsPlaceholderExpansion> placeholderExpansions = new ArrayList<>();

  /**
   * The current index is keyed by the PlayerNameKeyCodec encoding of a name. The legacy index is
   * keyed by the lowercased name with everything but letters, digits and underscore removed.
   * Lookups try the current index first and the legacy one second.
   */
  private static final String PLAYER_NAME_INDEX_ROOT = "player-name-index";
  private static final String LEGACY_PLAYER_NAME_INDEX_ROOT = "player-names";

  /** Validated reward cycle length. */
  private volatile int cycleLength = RewardLimits.DEFAULT_REWARD_CYCLE_DAYS;

  /**
   * Every atomic write of data.yml and messages.yml keeps this many backups. 40 ticks is two
   * seconds at the normal 20 ticks per second, and the timeout bounds every wait on the async
   * writer.
   */
  private static final int DATA_BACKUP_COUNT = 3;
  private static final long CLAIM_FLUSH_DELAY_TICKS = 40L;
  private static final Duration DATA_WRITER_TIMEOUT = Duration.ofSeconds(30L);
  /**
   * dataRevision counts edits and persistedDataRevision is the highest revision confirmed on disk.
   * Example: a snapshot at revision 5 is queued, then another edit makes revision 6; when 5
   * finishes, persisted becomes 5 but dataDirty stays true.
   */
  private volatile boolean dataDirty = false;
  private long dataRevision = 0L;
  private long persistedDataRevision = 0L;
  private AsyncDataWriter dataWriter;
  private BukkitTask autosaveTask;
  private BukkitTask claimReminderTask;
  /**
   * Non-null while a delayed claim flush is pending; scheduleClaimDataSave uses this to merge
   * several claims into one save.
   */
  private BukkitTask claimFlushTask;
  /**
   * Keeps one reason per cause, and the latest reason wins. EnumMap iterates in enum declaration
   * order, so getFailSafeReason lists the causes in a stable order.
   */
  private final Map<FailSafeCause, String> failSafeReasons =
      new EnumMap<>(FailSafeCause.class);
  /**
   * Guards data, dataFile and the revision counters between the main thread and the async writer's
   * callbacks.
   */
  private final Object dataLock = new Object();

  @Override
  public void onEnable() {
    // saveDefaultConfig writes the bundled config.yml only when none exists, and reloadConfig then
    // gives ConfigMigrator the on-disk contents.
    saveDefaultConfig();
    ManagedResourceUpdater.refreshGuides(this);
    reloadConfig();

    // On a failed migration, nothing is loaded or registered. onDisable still runs later and
    // copes, because each of its steps checks for null or an empty list.
    boolean configMigrated = new ConfigMigrator(this).migrate();
    if (!configMigrated) {
      return;
    }

    // Reloads again because migration may have rewritten the file. The cycle length must be cached
    // before validation, because hasRuntimeRewardDays compares day keys against it.
    reloadConfig();
    reloadRuntimeConfig();
    loadCycleLength();

    boolean messagesLoaded = loadMessages();
    // Short-circuits so the migrator never runs on messages that failed to load; either failure
    // leaves the MESSAGES cause set.
    boolean messagesMigrated = messagesLoaded && new MessagesMigrator(this).migrate();
    if (!messagesMigrated) {
      enterFailSafeMode(FailSafeCause.MESSAGES, "messages.yml could not be loaded or migrated safely");
    }

    // Validation and resolver setup run even in fail-safe mode, so randomRewardResolver and
    // rewardGroupResolver are always non-null after enabling gets this far.
    MessageValidatorPro validator = new MessageValidatorPro(this);
    validator.validateAll();
    applyValidatedRewardPools(validator);
    applyValidatedRewardGroups(validator);

    ensureCriticalConfigOrEnterFailSafe();
    // messages.yml is written back only after a successful migration; a failed save keeps or
    // re-enters the MESSAGES cause.
    if (messagesMigrated) {
      if (saveMessages()) {
        clearFailSafeCause(FailSafeCause.MESSAGES, "messages validation and persistence");
      } else {
        enterFailSafeMode(FailSafeCause.MESSAGES, "messages.yml could not be saved safely");
      }
    }

    // The data must be loaded before ClaimTransactionManager is built. DataMigrator runs only when
    // storage is usable and journal recovery succeeded, so migration never touches a null tree or
    // unrecovered claims.
    loadData();

    claimTransactionManager = new ClaimTransactionManager(this);
    if (ensureDataStorageOrEnterFailSafe() && claimTransactionManager.loadAndRecover()) {
      new DataMigrator(this).migrate();
    }

    // loadData always assigns dataFile, so the writer is created even when data.yml failed to
    // load.
    initializeDataWriter();

    // Services are built after data and the journal, so their constructors can rely on getData and
    // getClaimTransactionManager.
    rewardExecutionService = new RewardExecutionService(this);
    rewardManager = new RewardManager(this, rewardExecutionService);
    placeholderHandler = new PlaceholderHandler(this);
    inventoryHandler = new InventoryHandler(this);
    Bukkit.getPluginManager().registerEvents(inventoryHandler, this);
    Bukkit.getPluginManager().registerEvents(
        new JoinNotificationListener(this, rewardManager), this);
    setupAutosaveTask();
    setupClaimReminderTask();

    registerCommands();

    setupPlaceholderAPI();

    if (isFailSafe()) {
      getLogger().severe("Plugin started in FAIL-SAFE MODE.");
      getLogger().severe("Reason: " + getFailSafeReason());
    }

    getLogger().info("DailyRewards v" + getDescription().getVersion() + " enabled!");
  }

  @Override
  public void onDisable() {
    // Producers of new snapshots stop first: expansions, timers and the pending claim flush. After
    // that the writer drains and takes the final snapshot. The journal shuts down last, once the
    // flushed data has had its checkpoints marked.
    unregisterPlaceholderAPI();
    cancelAutosaveTask();
    cancelClaimReminderTask();
    cancelClaimFlushTask();
    flushAndShutdownDataWriter();
    if (claimTransactionManager != null && !claimTransactionManager.shutdown()) {
      getLogger().severe("Claim transaction journal did not flush cleanly during shutdown.");
    }
    getLogger().info("DailyRewards disabled.");
  }

  // ================= CONFIG PARA SA RUNTIME =================

  public boolean reloadRuntimeConfig() {
    // Reads config.yml straight from disk rather than through getConfig. Success does not clear
    // the CONFIG cause; only ensureCriticalConfigOrEnterFailSafe clears it after full validation.
    File configFile = new File(getDataFolder(), "config.yml");

    try {
      runtimeConfig = AtomicYamlStorage.loadStrict(configFile);
      return true;
    } catch (InvalidConfigurationException exception) {
      getLogger().log(Level.SEVERE, "config.yml is malformed and cannot be used at runtime", exception);
      enterFailSafeMode(FailSafeCause.CONFIG, "Malformed config.yml");
      return false;
    } catch (IOException exception) {
      getLogger().log(Level.SEVERE, "Could not load config.yml for runtime", exception);
      enterFailSafeMode(FailSafeCause.CONFIG, "Could not load config.yml for runtime");
      return false;
    }
  }

  public FileConfiguration getRuntimeConfig() {
    return runtimeConfig;
  }

  // Caches the validated reward-cycle length.
  private void loadCycleLength() {
    // Passes the raw configured object to RewardLimits and caches the returned value; the volatile
    // field lets other threads read the latest length.
    this.cycleLength = RewardLimits.resolveCycleLength(
        getRuntimeConfig().get("settings.cycle-length"));
    getLogger().info("Reward cycle loaded: " + this.cycleLength + " days");
  }

  /** Returns the validated reward cycle length. */
  public int getCycleLength() {
    return cycleLength;
  }

  public void enterFailSafeMode(String reason) {
    // A null or blank reason becomes "Unknown reason". Example: "DATA: disk full" is recorded
    // under DATA as "disk full", and "Command missing" goes to RUNTIME unchanged.
    String safeReason = reason == null || reason.isBlank() ? "Unknown reason" : reason;
    FailSafeCause cause;
    if (safeReason.startsWith(FAILSAFE_CONFIG_PREFIX)) {
      cause = FailSafeCause.CONFIG;
    } else if (safeReason.startsWith(FAILSAFE_DATA_PREFIX)) {
      cause = FailSafeCause.DATA;
    } else {
      cause = FailSafeCause.RUNTIME;
    }
    String detail = safeReason
        .replaceFirst("^" + Pattern.quote(FAILSAFE_CONFIG_PREFIX), "")
        .replaceFirst("^" + Pattern.quote(FAILSAFE_DATA_PREFIX), "");
    enterFailSafeMode(cause, detail);
  }

  public synchronized void enterFailSafeMode(FailSafeCause cause, String reason) {
    // put returns the reason already stored for the cause. An identical repeat logs nothing, so
    // repeated calls from timers do not flood the log; a different reason replaces the old one and
    // is logged again.
    FailSafeCause safeCause = cause == null ? FailSafeCause.RUNTIME : cause;
    String safeReason = reason == null || reason.isBlank() ? "Unknown reason" : reason;
    String previous = failSafeReasons.put(safeCause, safeReason);
    if (safeReason.equals(previous)) {
      return;
    }
    getLogger().severe("===============================================");
    getLogger().severe("FAIL-SAFE CAUSE ENABLED: " + safeCause.name());
    getLogger().severe("Reason: " + safeReason);
    getLogger().severe("Active causes: " + failSafeReasons.size());
    getLogger().severe("===============================================");
  }

  public synchronized void clearFailSafeCause(FailSafeCause cause, String context) {
    // Logs only when a cause was actually present. The "all causes recovered" line appears only
    // when the last cause is removed.
    if (cause == null || failSafeReasons.remove(cause) == null) {
      return;
    }
    getLogger().info("Fail-safe cause " + cause.name() + " cleared"
        + (context == null || context.isBlank() ? "." : " after " + context + "."));
    if (failSafeReasons.isEmpty()) {
      getLogger().info("Fail-safe mode cleared: all causes have recovered.");
    }
  }

  public synchronized boolean hasFailSafeCause(FailSafeCause cause) {
    return cause != null && failSafeReasons.containsKey(cause);
  }

  public synchronized boolean isFailSafe() {
    return !failSafeReasons.isEmpty();
  }

  public synchronized String getFailSafeReason() {
    if (failSafeReasons.isEmpty()) {
      return "None";
    }
    // Example output: "CONFIG: Malformed config.yml; DATA: Malformed data.yml".
    StringJoiner joiner = new StringJoiner("; ");
    failSafeReasons.forEach((cause, reason) -> joiner.add(cause.name() + ": " + reason));
    return joiner.toString();
  }

  /**
   * Checks run in order and the first failure returns false, so later checks are skipped. Timezone
   * and reset time matter only in CALENDAR_DAY mode, and their defaults "server" and "04:00" apply
   * when the keys are absent. Full success clears the CONFIG cause.
   */
  private boolean ensureCriticalConfigOrEnterFailSafe() {
    FileConfiguration config = getRuntimeConfig();

    Object configuredClaimMode = config.get("settings.timing.claim-mode");
    if (!ClaimEligibilityMode.isValid(configuredClaimMode)) {
      enterFailSafeMode("CONFIG: Invalid settings.timing.claim-mode");
      return false;
    }
    ClaimEligibilityMode claimMode = ClaimEligibilityMode.parse(configuredClaimMode);
    if (claimMode == ClaimEligibilityMode.CALENDAR_DAY) {
      String configuredTimezone = config.getString("daily-rewards.timezone", "server");
      if (!CalendarDayPolicyConfig.isValidZoneId(configuredTimezone)) {
        enterFailSafeMode("CONFIG: Invalid daily-rewards.timezone");
        return false;
      }
      String configuredResetTime = config.getString("daily-rewards.daily-reset-time", "04:00");
      if (!CalendarDayPolicyConfig.isValidResetTime(configuredResetTime)) {
        enterFailSafeMode("CONFIG: Invalid daily-rewards.daily-reset-time");
        return false;
      }
    }

    // getKeys(false) looks only at direct children of days, so nested keys never count as days.
    ConfigurationSection days = config.getConfigurationSection("days");

    if (days == null || days.getKeys(false).isEmpty()) {
      enterFailSafeMode("CONFIG: Missing or empty 'days:' section in config.yml");
      return false;
    }

    if (!hasNumericRewardDays(days)) {
      enterFailSafeMode("CONFIG: No numeric reward days configured under 'days:'");
      return false;
    }

    if (!hasRuntimeRewardDays(days)) {
      enterFailSafeMode(
          "CONFIG: No usable reward days configured for the active "
              + this.cycleLength
              + "-day cycle.");
      return false;
    }

    clearFailSafeCause(FailSafeCause.CONFIG, "configuration validation");

    return true;
  }

  private boolean hasNumericRewardDays(ConfigurationSection days) {
    // Accepts keys made only of digits, such as "1" or "007"; "day1" or "-3" do not count.
    return days.getKeys(false).stream().anyMatch(key -> key.matches("\\d+"));
  }

  private boolean hasRuntimeRewardDays(ConfigurationSection days) {
    // Example: with a 14-day cycle, keys "1" and "20" pass because of "1", while keys "15" and
    // "20" alone fail and produce "the active 14-day cycle" in the reason.
    for (String key : days.getKeys(false)) {
      Integer day = parseNonNegativeInt(key);
      if (day != null && day >= 1 && day <= this.cycleLength) {
        return true;
      }
    }
    return false;
  }

  private Integer parseNonNegativeInt(String value) {
    // The regex rejects signs and blanks. "0" still parses to 0, which is why the caller checks
    // day >= 1, and a digit string beyond int range throws and yields null.
    if (value == null || !value.matches("\\d+")) {
      return null;
    }

    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  private void applyValidatedRewardPools(MessageValidatorPro validator) {
    // The resolver is rebuilt from the validator each time, so a reload fully replaces pools
    // rather than merging them.
    randomRewardResolver = new RandomRewardResolver(
        getLogger(),
        validator.areRewardPoolsEnabled(),
        validator.getValidatedRewardPools());

    if (randomRewardResolver.isEnabled()) {
      getLogger().info("Reward pools loaded: " + randomRewardResolver.getPoolCount());
    } else {
      getLogger().info("Reward pools are disabled.");
    }
  }

  private void applyValidatedRewardGroups(MessageValidatorPro validator) {
    rewardGroupResolver = new RewardGroupResolver(validator.getValidatedRewardGroups());

    getLogger().info("Reward groups loaded: " + rewardGroupResolver.getGroupCount()
        + " across " + rewardGroupResolver.getConfiguredDayCount() + " day(s)");
  }

  /**
   * Reloads all runtime settings that can be validated safely without replacing the plugin
   * instance. Player data is always flushed before configuration files are read so a failed
   * reload cannot discard pending claims.
   */
  public RuntimeReloadResult refreshRuntime() {
    RuntimeReloadResult.Builder result = RuntimeReloadResult.builder();
    // A pending delayed flush is cancelled because the synchronous save below already covers it;
    // clearing the field lets later claims schedule a new flush.
    cancelClaimFlushTask();

    // Saving first matters because loadData replaces the in-memory tree and resets the dirty flag,
    // which would otherwise drop unsaved edits.
    if (!saveDataIfDirty()) {
      getLogger().severe("Reload aborted because pending player data could not be saved safely.");
      return RuntimeReloadResult.failure("pending player data could not be saved");
    }

    // Refresh managed guides.
    ManagedResourceUpdater.refreshGuides(this);

    // Load config and migrate it before any runtime object reads settings.
    reloadConfig();
    boolean configMigrated = new ConfigMigrator(this).migrate();
    // Each require call records the outcome of a step with its failure text. The method keeps
    // running after a failed step, so one reload reports every problem.
    result.require(configMigrated, "config migration failed");

    boolean configLoaded = false;
    boolean configValid = false;
    if (configMigrated) {
      reloadConfig();
      configLoaded = reloadRuntimeConfig();
      result.require(configLoaded, "config.yml could not be loaded strictly");
    }

    boolean messagesLoaded = loadMessages();
    result.require(messagesLoaded, "messages.yml could not be loaded strictly");
    boolean messagesMigrated = messagesLoaded && new MessagesMigrator(this).migrate();
    result.require(messagesMigrated, "messages.yml migration failed");

    // Cycle length, validators and resolvers refresh only when config.yml loaded strictly;
    // otherwise the previous runtime objects stay in use.
    if (configLoaded) {
      loadCycleLength();

      MessageValidatorPro validator = new MessageValidatorPro(this);
      validator.validateAll();
      applyValidatedRewardPools(validator);
      applyValidatedRewardGroups(validator);

      configValid = ensureCriticalConfigOrEnterFailSafe();
      result.require(configValid, "critical configuration validation failed");

      // Only a valid configuration may update player-facing runtime behavior.
      if (configValid) {
        // Timers are rebuilt so changed intervals take effect; each setup method cancels its old
        // task first, so reloads never stack timers.
        if (inventoryHandler != null) {
          inventoryHandler.updateTitle();
        }
        if (rewardManager != null) {
          rewardManager.loadSettings();
        }
        reloadPlaceholderHandler();
        setupAutosaveTask();
        setupClaimReminderTask();
      }
    }

    // loadData() clears stale memory before parsing so a malformed file cannot keep old data.
    loadData();
    boolean dataReady = ensureDataStorageOrEnterFailSafe();
    result.require(dataReady, "data.yml is unavailable or invalid");
    if (claimTransactionManager == null) {
      claimTransactionManager = new ClaimTransactionManager(this);
    }
    boolean journalReady = dataReady && claimTransactionManager.loadAndRecover();
    result.require(journalReady, "claim transaction journal recovery failed");
    // When the configuration is invalid, migration is skipped and still counted as a failure, with
    // a message saying why.
    boolean dataMigrated = journalReady && configValid && new DataMigrator(this).migrate();
    result.require(dataMigrated,
        configValid ? "player data migration failed" : "player data migration skipped because configuration is not valid");

  // Messages are written only after a successful migration. Either outcome updates the MESSAGES
  // cause to match.
  boolean messagesSaved = messagesMigrated && saveMessages();
  result.require(messagesSaved, "messages.yml could not be saved atomically");
  if (messagesSaved) {
    clearFailSafeCause(FailSafeCause.MESSAGES, "runtime reload");
  } else {
    enterFailSafeMode(FailSafeCause.MESSAGES, "messages.yml reload did not complete safely");
  }

    // Any cause still active, including one raised by earlier runtime events, marks the reload as
    // failed.
    if (isFailSafe()) {
      result.fail("fail-safe active: " + getFailSafeReason());
    }

    RuntimeReloadResult finalResult = result.build();
    if (!finalResult.successful()) {
      getLogger().severe("Runtime reload failed: " + finalResult.summary());
    }
    return finalResult;
  }

  private void registerCommands() {
    RewardsCommand commandExecutor = new RewardsCommand(this);
    PluginCommand rewards = getCommand("rewards");
    PluginCommand daily = getCommand("daily");

    // When both commands are missing, only "rewards" is named; neither command is wired up. The
    // String overload records this under RUNTIME.
    if (rewards == null || daily == null) {
      String missing = rewards == null ? "rewards" : "daily";
      getLogger().severe("Command '" + missing + "' is missing in plugin.yml!");
      enterFailSafeMode("Command '" + missing + "' is missing in plugin.yml");
      return;
    }

    rewards.setExecutor(commandExecutor);
    rewards.setTabCompleter(commandExecutor);
    daily.setExecutor(commandExecutor);
    daily.setTabCompleter(commandExecutor);
  }

  public boolean loadMessages() {
    messagesFile = new File(getDataFolder(), "messages.yml");
    if (!messagesFile.exists()) {
      try {
        // saveResource throws IllegalArgumentException when the jar has no such resource; it does
        // not overwrite an existing file.
        saveResource("messages.yml", false);
      } catch (IllegalArgumentException exception) {
        getLogger().log(Level.SEVERE, "Could not find bundled messages.yml", exception);
        enterFailSafeMode(FailSafeCause.MESSAGES, "Bundled messages.yml is unavailable");
        return false;
      }
    }

    try {
      YamlConfiguration loaded = AtomicYamlStorage.loadStrict(messagesFile);
      FileConfiguration defaults = getDefaultMessages();
      // With copyDefaults off, missing keys are read from the bundled file but not written into
      // messages.yml on save.
      if (defaults != null) {
        loaded.setDefaults(defaults);
        loaded.options().copyDefaults(false);
      }
      messages = loaded;
      clearFailSafeCause(FailSafeCause.MESSAGES, "strict messages.yml load");
      return true;
    } catch (InvalidConfigurationException exception) {
      getLogger().log(Level.SEVERE,
          "messages.yml is malformed and will not be overwritten", exception);
      // A copy of the malformed file is kept only when no MESSAGES cause is active yet, so
      // repeated failing reloads do not keep making copies. The original file is left in place.
      if (!hasFailSafeCause(FailSafeCause.MESSAGES)) {
        File preserved = AtomicYamlStorage.preserveCorruptCopy(messagesFile, getLogger());
        if (preserved != null) {
          getLogger().severe("Malformed messages.yml preserved as " + preserved.getName());
        }
      }
      enterFailSafeMode(FailSafeCause.MESSAGES, "Malformed messages.yml");
      return false;
    } catch (IOException exception) {
      getLogger().log(Level.SEVERE, "Could not load messages.yml strictly", exception);
      enterFailSafeMode(FailSafeCause.MESSAGES, "Could not load messages.yml");
      return false;
    }
  }

  public FileConfiguration getMessages() {
    return messages;
  }

  public boolean saveMessages() {
    // Returns false when messages were never loaded, so callers treat that as a failed save.
    if (messages == null || messagesFile == null) {
      return false;
    }
    try {
      AtomicYamlStorage.saveAtomic(messages, messagesFile, DATA_BACKUP_COUNT, getLogger());
      return true;
    } catch (IOException exception) {
      getLogger().log(Level.SEVERE, "Could not save messages.yml atomically", exception);
      return false;
    }
  }

  private void setupPlaceholderAPI() {
    // Unregistering first makes repeat calls replace the expansions instead of duplicating them.
    // Without PlaceholderAPI installed, the list simply stays empty.
    unregisterPlaceholderAPI();
    if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
      return;
    }

    // One expansion uses the current identifier and one the legacy identifier. Each is kept only
    // if its own registration succeeds.
    RewardsPlaceholderExpansion primary =
        new RewardsPlaceholderExpansion(this, "dailyrewards");
    RewardsPlaceholderExpansion legacy =
        new RewardsPlaceholderExpansion(this, "rewardslite");

    if (primary.register()) {
      placeholderExpansions.add(primary);
    }
    if (legacy.register()) {
      placeholderExpansions.add(legacy);
    }

    if (!placeholderExpansions.isEmpty()) {
      getLogger().info("PlaceholderAPI detected. Expansions registered: dailyrewards, rewardslite (legacy).");
    } else {
      getLogger().warning("PlaceholderAPI was detected, but DailyRewards expansions could not be registered.");
    }
  }

  private void unregisterPlaceholderAPI() {
    // Iterates a copy and logs each failure, so one broken unregister does not stop the others;
    // the list is cleared either way.
    for (RewardsPlaceholderExpansion expansion : new ArrayList<>(placeholderExpansions)) {
      try {
        expansion.unregister();
      } catch (RuntimeException | LinkageError exception) {
        getLogger().log(Level.WARNING,
            "Could not unregister PlaceholderAPI expansion " + expansion.getIdentifier(), exception);
      }
    }
    placeholderExpansions.clear();
  }

  public void reloadPlaceholderHandler() {
    this.placeholderHandler = new PlaceholderHandler(this);
  }

  public PlaceholderHandler getPlaceholderHandler() {
    return placeholderHandler;
  }

  public String getDefaultLanguage() {
    // Example: "EN" becomes "en", and a blank value falls back to "en".
    String lang = getRuntimeConfig().getString("settings.default-language", "en");
    if (lang == null || lang.isBlank()) {
      return "en";
    }
    return lang.toLowerCase(Locale.ROOT);
  }

  public void loadData() {
    synchronized (dataLock) {
      // Resetting dirty and setting persisted to the current revision forgets every unsaved edit
      // to the old tree, so callers must save first, as refreshRuntime does.
      dataFile = new File(getDataFolder(), "data.yml");
      dataDirty = false;
      persistedDataRevision = dataRevision;

      try {
        File parent = dataFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
          data = null;
          enterFailSafeMode(FailSafeCause.DATA, "Could not create plugin data folder");
          return;
        }
        if (dataFile.exists() && !dataFile.isFile()) {
          data = null;
          enterFailSafeMode(FailSafeCause.DATA, "data.yml exists but is not a file");
          return;
        }

        // When the file did not exist yet, the loaded tree is written at once so later
        // availability checks find a real file.
        YamlConfiguration loaded = AtomicYamlStorage.loadStrict(dataFile);
        data = loaded;
        if (!dataFile.exists()) {
          AtomicYamlStorage.saveAtomic(loaded, dataFile, DATA_BACKUP_COUNT, getLogger());
        }
        clearFailSafeCause(FailSafeCause.DATA, "strict data.yml load");
      } catch (InvalidConfigurationException exception) {
        // A malformed file is copied aside and left untouched, and data becomes null. Every save
        // path then refuses to write over it until a load succeeds.
        File preserved = AtomicYamlStorage.preserveCorruptCopy(dataFile, getLogger());
        data = null;
        getLogger().log(Level.SEVERE, "data.yml is malformed and will not be overwritten", exception);
        enterFailSafeMode(
            FailSafeCause.DATA,
            preserved == null
                ? "Malformed data.yml"
                : "Malformed data.yml; preserved as " + preserved.getName());
      } catch (IOException exception) {
        data = null;
        getLogger().log(Level.SEVERE, "Could not load/create data.yml", exception);
        enterFailSafeMode(FailSafeCause.DATA, "Could not load/create data.yml");
      }
    }
  }

  /**
   * Returns the live tree, not a copy. Callers that change it must call markDataDirty, or the
   * change is never saved.
   */
  public FileConfiguration getData() {
    synchronized (dataLock) {
      return data;
    }
  }

  public boolean isDataStorageAvailable() {
    synchronized (dataLock) {
      if (data == null || dataFile == null) {
        return false;
      }
      // Creates a missing folder on the way. A data.yml that does not exist yet counts as
      // available when its folder is writable.
      File parent = dataFile.getAbsoluteFile().getParentFile();
      if (parent != null) {
        if (!parent.exists() && !parent.mkdirs()) {
          return false;
        }
        if (!parent.isDirectory() || !parent.canWrite()) {
          return false;
        }
      }

      return dataFile.exists()
          ? dataFile.isFile() && dataFile.canRead() && dataFile.canWrite()
          : true;
    }
  }

  public boolean ensureDataStorageOrEnterFailSafe() {
    if (!isDataStorageAvailable()) {
      enterFailSafeMode(FailSafeCause.DATA,
          "data.yml is not writable or could not be loaded");
      return false;
    }

    clearFailSafeCause(FailSafeCause.DATA, "data storage validation");
    return true;
  }

  public boolean saveData() {
    // Waiting for the writer first stops an older queued snapshot from finishing after this newer
    // synchronous one. The write itself runs on the calling thread.
    if (!awaitDataWriterIdle()) {
      enterFailSafeMode(FailSafeCause.DATA,
          "Timed out waiting for asynchronous data writer");
      return false;
    }
    AsyncDataWriter.SaveRequest request = captureDataSnapshot();
    if (request == null) {
      return false;
    }
    try {
      AtomicYamlStorage.saveAtomic(
          request.serializedYaml(), dataFile, DATA_BACKUP_COUNT, getLogger());
      handleDataWriteSuccess(request);
      return true;
    } catch (IOException exception) {
      handleDataWriteFailure(request, exception);
      return false;
    }
  }

  public boolean queueDataSave() {
    // Returns true at once when nothing is dirty. The writer is created lazily in case it was
    // never created or was cleared at shutdown.
    if (!dataDirty) {
      return true;
    }
    if (dataWriter == null) {
      initializeDataWriter();
    }
    if (dataWriter == null) {
      enterFailSafeMode(FailSafeCause.DATA, "Asynchronous data writer is unavailable");
      return false;
    }

    // The snapshot is taken on the calling thread and only the disk write happens on the writer. A
    // null snapshot or a rejected submit enters the DATA cause.
    AsyncDataWriter.SaveRequest request = captureDataSnapshot();
    if (request == null || !dataWriter.submit(request)) {
      enterFailSafeMode(FailSafeCause.DATA, "Could not queue data.yml snapshot");
      return false;
    }
    return true;
  }

  public boolean scheduleClaimDataSave() {
    // Claims within the 40-tick window share one flush. The task clears the field before queueing,
    // so a claim made during that save schedules a new flush.
    if (claimFlushTask != null) {
      return true;
    }
    try {
      claimFlushTask = Bukkit.getScheduler().runTaskLater(this, () -> {
        claimFlushTask = null;
        queueDataSave();
      }, CLAIM_FLUSH_DELAY_TICKS);
      return true;
    } catch (RuntimeException exception) {
      getLogger().log(Level.SEVERE, "Could not schedule data.yml claim flush", exception);
      enterFailSafeMode(FailSafeCause.DATA, "Could not schedule data.yml claim flush");
      return false;
    }
  }

  private void initializeDataWriter() {
    // Does nothing until loadData has set dataFile. The listener sends async results through the
    // same success and failure handlers as the synchronous paths.
    if (dataWriter != null || dataFile == null) {
      return;
    }
    dataWriter = new AsyncDataWriter(
        dataFile,
        DATA_BACKUP_COUNT,
        getLogger(),
        new AsyncDataWriter.Listener() {
          @Override
          public void onSuccess(AsyncDataWriter.SaveRequest request) {
            handleDataWriteSuccess(request);
          }

          @Override
          public void onFailure(AsyncDataWriter.SaveRequest request, IOException exception) {
            handleDataWriteFailure(request, exception);
          }
        });
  }

  private AsyncDataWriter.SaveRequest captureDataSnapshot() {
    // Checkpoint candidates are read first, outside dataLock. The tree is serialized afterwards
    // under the lock, so the text and revision reflect state at or after the moment those IDs were
    // collected.
    ClaimTransactionManager manager = claimTransactionManager;
    Set<String> transactionIds =
        manager == null ? Set.of() : manager.snapshotCheckpointCandidates();
    synchronized (dataLock) {
      // A null tree, or one that is not a YamlConfiguration, counts as not loaded, and no snapshot
      // is produced.
      if (!(data instanceof YamlConfiguration yaml) || dataFile == null) {
        enterFailSafeMode(FailSafeCause.DATA, "Data storage is not loaded");
        return null;
      }
      return new AsyncDataWriter.SaveRequest(
          yaml.saveToString(), dataRevision, transactionIds);
    }
  }

  private void handleDataWriteSuccess(AsyncDataWriter.SaveRequest request) {
    synchronized (dataLock) {
      // Math.max keeps the persisted revision from going backwards when an older snapshot finishes
      // after a newer one. Dirty clears only if no edit came after this snapshot's revision.
      persistedDataRevision = Math.max(persistedDataRevision, request.revision());
      if (dataRevision <= request.revision()) {
        dataDirty = false;
      }
    }
    ClaimTransactionManager manager = claimTransactionManager;
    // A failed checkpoint enters the TRANSACTION cause and returns before DATA is cleared. The
    // data write itself still counts.
    if (manager != null && !manager.markCheckpointed(request.checkpointTransactionIds())) {
      enterFailSafeMode(FailSafeCause.TRANSACTION,
          "data.yml was saved but claim journal checkpointing failed");
      return;
    }
    clearFailSafeCause(FailSafeCause.DATA, "atomic data.yml snapshot write");
  }

  private void handleDataWriteFailure(AsyncDataWriter.SaveRequest request, IOException exception) {
    synchronized (dataLock) {
      // Example: if revision 5 is already on disk, a failed write of revision 4 leaves the dirty
      // flag unchanged, while a failed write of revision 6 sets it again.
      if (request.revision() > persistedDataRevision) {
        dataDirty = true;
      }
    }
    getLogger().log(Level.SEVERE, "Could not save data.yml atomically", exception);
    enterFailSafeMode(FailSafeCause.DATA, "Could not save data.yml atomically");
  }

  private boolean awaitDataWriterIdle() {
    AsyncDataWriter writer = dataWriter;
    return writer == null || writer.awaitIdle(DATA_WRITER_TIMEOUT);
  }

  private void flushAndShutdownDataWriter() {
    AsyncDataWriter writer = dataWriter;
    if (writer == null) {
      // Without a writer, a dirty snapshot is written synchronously through the same handlers as
      // saveData.
      AsyncDataWriter.SaveRequest finalRequest = dataDirty ? captureDataSnapshot() : null;
      if (finalRequest != null) {
        try {
          AtomicYamlStorage.saveAtomic(
              finalRequest.serializedYaml(), dataFile, DATA_BACKUP_COUNT, getLogger());
          handleDataWriteSuccess(finalRequest);
        } catch (IOException exception) {
          handleDataWriteFailure(finalRequest, exception);
        }
      }
      return;
    }

    // closeAndFlush runs only after a successful drain, and the final snapshot may be null when
    // nothing is dirty. Either failure enters DATA, and the field is cleared regardless.
    boolean drained = writer.awaitIdle(DATA_WRITER_TIMEOUT);
    AsyncDataWriter.SaveRequest finalRequest = dataDirty ? captureDataSnapshot() : null;
    if (!drained || !writer.closeAndFlush(finalRequest, DATA_WRITER_TIMEOUT)) {
      enterFailSafeMode(FailSafeCause.DATA, "Timed out flushing data.yml during shutdown");
    }
    dataWriter = null;
  }

  public void rememberPlayer(Player player) {
    if (player == null || this.data == null) {
      return;
    }

    String name = player.getName();
    // Names that encode to an empty key are skipped, so no index entry is written under a blank
    // path.
    String encodedName = PlayerNameKeyCodec.encode(name);
    if (encodedName.isEmpty()) {
      return;
    }

    String uuidString = player.getUniqueId().toString();
    boolean changed = false;

    // Writes the name-to-UUID index entry and the UUID's last-known-name. It marks data dirty only
    // when a value changed, so a rejoin under the same name costs no save.
    String cachePath = PLAYER_NAME_INDEX_ROOT + "." + encodedName;
    if (!uuidString.equals(this.data.getString(cachePath))) {
      this.data.set(cachePath, uuidString);
      changed = true;
    }

    String lastKnownNamePath = uuidString + ".last-known-name";
    if (!name.equals(this.data.getString(lastKnownNamePath))) {
      this.data.set(lastKnownNamePath, name);
      changed = true;
    }

    if (changed) {
      markDataDirty();
    }
  }

  public UUID getCachedPlayerUuid(String nameOrUuid) {
    if (nameOrUuid == null || nameOrUuid.isBlank()) {
      return null;
    }

    String trimmed = nameOrUuid.trim();
    try {
      // A valid UUID string is returned directly, without checking that the player is known.
      return UUID.fromString(trimmed);
    } catch (IllegalArgumentException ignored) {
      // Not an UUID, continue with player name cache lookup.
    }

    if (this.data == null) {
      return null;
    }

    String encodedName = PlayerNameKeyCodec.encode(trimmed);
    String stored = encodedName.isEmpty()
        ? null
        : this.data.getString(PLAYER_NAME_INDEX_ROOT + "." + encodedName);
    // The legacy index is tried only for names of letters, digits and underscore. Example:
    // "Steve_1" looks up the legacy key "steve_1".
    if ((stored == null || stored.isBlank()) && trimmed.matches("[A-Za-z0-9_]+")) {
      stored = this.data.getString(LEGACY_PLAYER_NAME_INDEX_ROOT + "."
          + legacyNormalizePlayerName(trimmed));
    }
    if (stored == null || stored.isBlank()) {
      return null;
    }

    try {
      // A stored value that is not a UUID is logged and treated as unknown rather than thrown.
      return UUID.fromString(stored);
    } catch (IllegalArgumentException ex) {
      getLogger().warning("Invalid UUID stored in player-name cache for '"
          + nameOrUuid + "': " + stored);
      return null;
    }
  }

  public String getCachedPlayerName(UUID uuid) {
    if (uuid == null || data == null) {
      return null;
    }
    // Reads the same per-UUID path that rememberPlayer writes.
    return data.getString(uuid + ".last-known-name");
  }

  public List<String> getCachedPlayerNames(String prefix, int limit) {
    if (this.data == null || limit <= 0) {
      return Collections.emptyList();
    }

    String canonicalPrefix = PlayerNameKeyCodec.canonicalize(prefix);
    List<String> result = new ArrayList<>();
    // The seen set is shared by both passes, so a player listed in both indexes appears once. The
    // legacy index is read only while the limit is not yet reached.
    Set<String> seen = new LinkedHashSet<>();

    collectCachedPlayerNames(
        data.getConfigurationSection(PLAYER_NAME_INDEX_ROOT),
        canonicalPrefix,
        limit,
        result,
        seen);

    if (result.size() < limit) {
      collectCachedPlayerNames(
          data.getConfigurationSection(LEGACY_PLAYER_NAME_INDEX_ROOT),
          canonicalPrefix,
          limit,
          result,
          seen);
    }

    return result;
  }

  private void collectCachedPlayerNames(ConfigurationSection section, String canonicalPrefix,
      int limit, List<String> result, Set<String> seen) {
    if (section == null) {
      return;
    }

    // Each entry's UUID is resolved to its last-known-name. Entries without a stored name or with
    // a malformed UUID are skipped, and matching and de-duplication compare canonical forms.
    // Results follow the section's key order.
    for (String key : section.getKeys(false)) {
      String stored = section.getString(key);
      if (stored == null || stored.isBlank()) {
        continue;
      }

      String displayName = null;
      try {
        displayName = getCachedPlayerName(UUID.fromString(stored));
      } catch (IllegalArgumentException ignored) {
        // Invalid cache entries are ignored.
      }

      if (displayName == null || displayName.isBlank()) {
        continue;
      }

      String canonicalDisplayName = PlayerNameKeyCodec.canonicalize(displayName);
      // An empty canonical prefix matches every name.
      if (!canonicalPrefix.isEmpty() && !canonicalDisplayName.startsWith(canonicalPrefix)) {
        continue;
      }
      if (!seen.add(canonicalDisplayName)) {
        continue;
      }

      result.add(displayName);
      if (result.size() >= limit) {
        return;
      }
    }
  }

  private String legacyNormalizePlayerName(String name) {
    // Example: " Steve.1 " becomes "steve1".
    return name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
  }

  public void markDataDirty() {
    synchronized (dataLock) {
      // The revision stops at Long.MAX_VALUE instead of wrapping, while the dirty flag is still
      // set.
      if (dataRevision < Long.MAX_VALUE) {
        dataRevision++;
      }
      dataDirty = true;
    }
  }

  public boolean saveDataIfDirty() {
    // This is the synchronous counterpart to queueDataSave, used where the caller must know the
    // write finished.
    if (!dataDirty) {
      return true;
    }
    return saveData();
  }

  private void setupAutosaveTask() {
    cancelAutosaveTask();

    // Disabling autosave leaves only claim flushes, reloads and shutdown to persist data.
    if (!getRuntimeConfig().getBoolean("settings.autosave.enabled", true)) {
      return;
    }

    // Complete writes run off the main server thread after a synchronous, consistent snapshot.
    long intervalTicks = Math.max(1,
        getRuntimeConfig().getInt("settings.autosave.interval-minutes", 10)) * 60L * 20L;

    autosaveTask = Bukkit.getScheduler().runTaskTimer(this, this::queueDataSave,
        intervalTicks, intervalTicks);
  }

  private void cancelAutosaveTask() {
    if (autosaveTask == null) {
      return;
    }
    autosaveTask.cancel();
    autosaveTask = null;
  }

  // Starts a repeating timer when settings.claim-reminder.repeat.enabled is true in config.yml.
  // No-ops silently when disabled (the default), allowing safe calls from reload paths.
  void setupClaimReminderTask() {
    cancelClaimReminderTask();
    if (!getRuntimeConfig().getBoolean("settings.claim-reminder.repeat.enabled", false)) {
      return;
    }
    // Validate before converting to ticks; invalid intervals fall back to the default.
    long intervalMinutes = resolveClaimReminderIntervalMinutes(
        getRuntimeConfig().get("settings.claim-reminder.repeat.interval-minutes"));
    // Example: the 30-minute fallback gives 36000 ticks; the resolver's upper bound keeps this
    // multiplication from overflowing.
    long intervalTicks = intervalMinutes * 60L * 20L;
    claimReminderTask = Bukkit.getScheduler().runTaskTimer(
        this, this::runClaimReminderPass, intervalTicks, intervalTicks);
  }

  void runClaimReminderPass() {
    // Reminders pause in any fail-safe state and before the reward manager exists. Each online
    // player is checked separately, using the same "join-reminder" message key as joins.
    if (rewardManager == null || isFailSafe()) {
      return;
    }
    for (Player player : Bukkit.getOnlinePlayers()) {
      ClaimAvailabilityNotifier.notifyIfClaimable(
          this, rewardManager, player, "join-reminder");
    }
  }

  // Cancels the repeating reminder task. Safe to call if no task is running.
  void cancelClaimReminderTask() {
    if (claimReminderTask == null) {
      return;
    }
    claimReminderTask.cancel();
    claimReminderTask = null;
  }

  /**
   * Returns the validated reminder interval in MINUTES.
   * Valid configured whole numbers from 1 through 7,686,143,364,045,646 are returned unchanged.
   * Null, non-numeric, non-finite, fractional, less-than-1, or greater-than-the-tick-safe-range
   * values are replaced with the 30-minute fallback.
   * The maximum keeps minutes * 60 * 20 within a signed long.
   */
  static long resolveClaimReminderIntervalMinutes(Object configuredValue) {
    final long defaultMinutes = 30L;
    // Largest whole-minute value whose tick conversion cannot overflow a signed long.
    final long maxSafeMinutes = Long.MAX_VALUE / 60L / 20L;

    if (!(configuredValue instanceof Number number)) {
      return defaultMinutes;
    }

    // Examples: Integer 45 passes and is returned as 45; Double 2.5 fails the rint check; a String
    // "15" is rejected earlier because it is not a Number.
    double numericValue = number.doubleValue();
    if (!Double.isFinite(numericValue)
        || numericValue != Math.rint(numericValue)
        || numericValue < 1.0D
        || numericValue > maxSafeMinutes) {
      return defaultMinutes;
    }

    return number.longValue();
  }

  private void cancelClaimFlushTask() {
    if (claimFlushTask == null) {
      return;
    }
    claimFlushTask.cancel();
    claimFlushTask = null;
  }

  public FileConfiguration loadInternalYaml(String path) {
    // Reads a resource bundled in the plugin jar as UTF-8 and closes the stream automatically. It
    // returns null when the resource is absent or any error occurs, and logs the error.
    try (var in = getResource(path)) {
      if (in == null) return null;
      return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
    } catch (Exception e) {
      getLogger().log(Level.WARNING, "Failed to load internal YAML: " + path, e);
      return null;
    }
  }

  /**
   * Loads the bundled copies at these paths fresh on every call; each returns null when the jar
   * lacks the file.
   */
  public FileConfiguration getDefaultMessages() {
    return loadInternalYaml("messages.yml");
  }

  public FileConfiguration getOldMessages() {
    return loadInternalYaml("migration/messages-2.0.yml");
  }

  public FileConfiguration getOldConfig() {
    return loadInternalYaml("migration/config-2.0.yml");
  }

  /**
   * These getters return null until onEnable reaches the matching construction step, so callers
   * run during early failure must check.
   */
  public RewardExecutionService getRewardExecutionService() {
    return rewardExecutionService;
  }

  public RewardManager getRewardManager() {
    return rewardManager;
  }

  public InventoryHandler getInventoryHandler() {
    return inventoryHandler;
  }

  public RandomRewardResolver getRandomRewardResolver() {
    return randomRewardResolver;
  }

  public RewardGroupResolver getRewardGroupResolver() {
    return rewardGroupResolver;
  }

  public ClaimTransactionManager getClaimTransactionManager() {
    return claimTransactionManager;
  }

}
