/*
 * Loads two JSON configs from the app's assets on first use and caches them: a list of problem
 * entries and a choice group. Each getter calls its loader only while the cached field is null,
 * and loadAssetConfig turns any read or parse error into null. One instance is reached through the
 * nested holder class.
 */
package uninstall.config;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.uninstall.bean.ChoiceGroup;
import com.prilaren.uninstall.bean.ProblemBean;

import app.util.AppContextHolder;
import app.util.FileUtils;
import app.util.JsonUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UninstallConfigManager {
    public List<ProblemBean> problems;
    public ChoiceGroup choiceGroup;

    public UninstallConfigManager() {
    }

    public static UninstallConfigManager getInstance() {
        return ConfigHolder.getInstance();
    }

    /**
     * Returns a new list without null or hidden entries, and an empty list for null input; e.g.
     * [a, null, hidden b] gives [a].
     */
    public List<ProblemBean> filterVisible(List<ProblemBean> problems) {
        List<ProblemBean> visible = new ArrayList<>();
        if (problems == null) return visible;

        for (ProblemBean problem : problems) {
            if (problem == null) continue;
            if (problem.hide) continue;
            visible.add(problem);
        }
        return visible;
    }

    public String getAssetUrl(String fileName) {
        return "file:///android_asset/" + fileName;
    }

    /**
     * A failed load leaves choiceGroup null, so each later call retries the asset read.
     */
    public ChoiceGroup getChoiceGroup() {
        if (choiceGroup == null) {
            loadChoiceConfig();
        }
        if (choiceGroup != null) {
            return choiceGroup.instanceCopy();
        } else {
            return null;
        }
    }

    public List<ProblemBean> getProblems() {
        if (problems == null) {
            loadProblemConfig();
        }
        // Once loaded this is never null, because a failed load stores an empty list, which also
        // stops any retry; the cached list itself is returned.
        return problems;
    }

    public <T> T loadAssetConfig(String fileName, TypeReference<T> type) {
        try {
            InputStream inputStream = AppContextHolder.context.getAssets().open(fileName);
            String json = FileUtils.readString(inputStream);
            return JsonUtils.readValue(json, type);
        } catch (Exception e) {
            Log.e("UninstallConfigManager", "loadAssetConfig: ", e);
            return null;
        }
    }

    public final void loadChoiceConfig() {
        choiceGroup = loadAssetConfig("choice_config.json", new TypeReference<ChoiceGroup>() {
        });
    }

    public final void loadProblemConfig() {
        // The anonymous TypeReference subclass keeps the generic List type so the JSON array is
        // read as ProblemBean items.
        problems = loadAssetConfig("problem_config.json", new TypeReference<List<ProblemBean>>() {
        });
        if (problems == null) {
            problems = new ArrayList<>();
        }
    }

    /**
     * The JVM builds INSTANCE once, when this class is first initialised on the first getInstance
     * call.
     */
    public static class ConfigHolder {
        public static final UninstallConfigManager INSTANCE = new UninstallConfigManager();

        public static UninstallConfigManager getInstance() {
            return INSTANCE;
        }
    }
}
