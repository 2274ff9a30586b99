/*
 * Keeps the local code index in step with the workspace: build-path events trigger a full rebuild,
 * while workspace and document changes are recorded in a CurrentFileCache and applied by a
 * short-delay QuickIndexPatchTask, which may itself call back into scheduleReindex. Full rebuilds
 * run as RebuildLocalIndexTask on a debounce executor and deliver a new LocalBundleManager to
 * processResult, which installs it in the suggestion service and tunes the next debounce delay
 * from its build time. Both executors are static, so every handler instance shares them and they
 * are closed only through closeExecutors.
 */
package com.huawei.code.complete.remote.handlers;

import com.huawei.code.ast.usagedata.UsageDataService;
import com.huawei.code.complete.local.AbstractDocumentEvent;
import com.huawei.code.complete.local.BuildPathCache;
import com.huawei.code.complete.local.BuildPathEvent;
import com.huawei.code.complete.local.CurrentFileCache;
import com.huawei.code.complete.local.DocumentChangeEventGroup;
import com.huawei.code.complete.local.DocumentEvent;
import com.huawei.code.complete.local.LocalBundleManager;
import com.huawei.code.complete.local.RebuildLocalIndexTask;
import com.huawei.code.complete.local.ResourceDelta;
import com.huawei.code.complete.local.WorkspaceEvent;
import com.huawei.code.complete.remote.server.DebounceExecutor;
import com.huawei.code.complete.suggestions.impl.SuggestionService;
import com.huawei.code.complete.util.TempFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Handler which receives {@link BuildPathEvent} | {@link WorkspaceEvent} | {@link DocumentChangeEventGroup},
 * a single {@link AbstractDocumentEvent} being handled as a group of one.
 * It debounces all this events and makes decision about whether to do full or patch update.
 * <p></p>
 * Delay's in this class in milliseconds
 */
public class RebuildLocalIndexHandler implements IDisposableRequestHandler {

    /**
     * normal debounce delay
     */
    public static final int DEBOUNCE_DELAY = 1_000 * 10;

    /**
     * delay for patch update
     */
    public static final int QUICK_DEBOUNCE_DELAY = 50;

    /**
     * this debounce delay used if it called for the first time (eg. at project start)
     */
    public static final int FIRST_DELAY = 100;

    /**
     * maximum debounce delay
     */
    public static final int MAX_DEBOUNCE = 1_000 * 20;

    /**
     * minimum debounce delay
     */
    public static final int MIN_DEBOUNCE = 200;

    /**
     * Output folder for full rebuilds; it is deleted after each result is installed and on
     * dispose.
     */
    private final File tempFolder;
    /**
     * Folder of the current-file index. It is deleted on dispose.
     */
    private final File cacheFolder;
    private final SuggestionService suggestionService;

    /**
     * Static executors shared by all instances: the first for full rebuilds, the second for quick
     * patches.
     */
    private static final DebounceExecutor DEBOUNCE_EXECUTOR = new DebounceExecutor();
    private static final DebounceExecutor QUICK_UPDATE_EXECUTOR = new DebounceExecutor();

    private final BuildPathCache jarsCache;
    private final CurrentFileCache currentFileCache;

    /**
     * Delay for every full rebuild after the first; starts at DEBOUNCE_DELAY and is replaced by
     * the clamped build time of each result.
     */
    private int debounceDelay = DEBOUNCE_DELAY;
    private List<String> libList = new ArrayList<>();
    /**
     * Set once the first full rebuild is scheduled; until then FIRST_DELAY is used and any
     * workspace event also schedules a full rebuild.
     */
    private boolean called = false;
    private String projectPath;
    /**
     * last full reindex time, checked by every QuickIndexPatchTask of this handler
     */
    long lastFullIndex = System.currentTimeMillis();

    public RebuildLocalIndexHandler(@Nullable SuggestionService suggestionService) {
        this.suggestionService = suggestionService;
        this.tempFolder = TempFileUtil.createTempDirectory();
        this.jarsCache = new BuildPathCache();
        this.cacheFolder = TempFileUtil.createTempDirectory();
        this.currentFileCache = new CurrentFileCache(cacheFolder.getAbsolutePath());
    }

    @Override
    public Object processRequest(@Nullable Object requestObject) {
        if (requestObject instanceof BuildPathEvent) {
            BuildPathEvent buildPathEvent = (BuildPathEvent) requestObject;
            // An empty project path keeps the previous one, while the library list is always
            // replaced.
            if (!StringUtils.isEmpty(buildPathEvent.projectPath)) {
                this.projectPath = buildPathEvent.projectPath;
            }
            this.libList = new ArrayList<>(buildPathEvent.libraryPaths);

            scheduleReindex();
            return true;
        }

        if (requestObject instanceof WorkspaceEvent) {
            WorkspaceEvent event = (WorkspaceEvent) requestObject;
            // Unlike the build-path branch, the project path is taken even when empty.
            projectPath = event.path;

            if (!called) {
                scheduleReindex();
            }

            currentFileCache.addDelta(event.resourceDelta);
            System.out.println("Scheduling:" + System.currentTimeMillis());
            QUICK_UPDATE_EXECUTOR.debounce(QUICK_DEBOUNCE_DELAY, new QuickIndexPatchTask(currentFileCache, this,
                    suggestionService));
            return true;
        }

        if (requestObject instanceof AbstractDocumentEvent) {
            // A single document event is wrapped into a one-element group and handled by the next
            // branch.
            requestObject = new DocumentChangeEventGroup(Collections.singletonList((AbstractDocumentEvent) requestObject));
        }

        if (requestObject instanceof DocumentChangeEventGroup) {
            DocumentChangeEventGroup documentChangeEventGroup = (DocumentChangeEventGroup) requestObject;
            List<AbstractDocumentEvent> events = documentChangeEventGroup.getEvents();

            if (events.isEmpty()) {
                return true;
            }

            AbstractDocumentEvent event = events.get(0);
            // Only the first event is checked: when it is a DocumentEvent for a path the cache
            // does not accept, the whole group is refused with false and nothing is recorded.
            if (event instanceof DocumentEvent && !currentFileCache.isValid(event.getPath())) {
                return false;
            }

            currentFileCache.addEvent(documentChangeEventGroup);

            // The cache receives both the raw events and a delta naming every touched path; a
            // workspace event supplies only the delta.
            ResourceDelta delta = new ResourceDelta();
            for (AbstractDocumentEvent e : events) {
                delta.pathChanged(e.getPath());
            }
            currentFileCache.addDelta(delta);

            QUICK_UPDATE_EXECUTOR.debounce(QUICK_DEBOUNCE_DELAY, new QuickIndexPatchTask(currentFileCache, this,
                    suggestionService));
            return true;
        }

        return null;
    }

    /**
     * Package-private so QuickIndexPatchTask can fall back to it. called stays false if the
     * canonical path lookup throws, so the next call still uses FIRST_DELAY; a null project path
     * gives an empty root list.
     */
    void scheduleReindex() {
        try {
            DEBOUNCE_EXECUTOR.debounce(called ? debounceDelay : FIRST_DELAY,
                    new RebuildLocalIndexTask(tempFolder.getCanonicalPath(), libList, projectPath != null ? Collections.singletonList(projectPath) : Collections.emptyList(), jarsCache, this::processResult));
            called = true;
        } catch (IOException e) {
            UsageDataService.reportError(e);
        }
    }

    private void processResult(LocalBundleManager result) {
        result.warmup();

        // The old manager is null on the first result; that case also starts the PushStater warmup
        // below.
        LocalBundleManager oldManager = suggestionService.getLocalBundleManager();
        result.inheritMicro(oldManager);

        suggestionService.setLocalBundleManager(result);

        deleteTempDir();

        // Build time clamped to 200..20000 ms, e.g. 50 becomes 200, 4000 stays 4000 and 35000
        // becomes 20000, so the int cast cannot overflow.
        long debounce = result.getBuildTime();
        debounce = Math.max(debounce, MIN_DEBOUNCE);
        debounce = Math.min(debounce, MAX_DEBOUNCE);
        this.debounceDelay = (int) debounce;

        if (oldManager == null) {
            PushStater.warmup(suggestionService);
        }
    }

    @Override
    public void dispose() {
        deleteTempDir();
        FileUtils.deleteQuietly(cacheFolder);
    }

    public static void closeExecutors(){
        QUICK_UPDATE_EXECUTOR.close();
        DEBOUNCE_EXECUTOR.close();
    }

    private void deleteTempDir() {
        FileUtils.deleteQuietly(tempFolder);
    }
}
