package uninstall.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.prilaren.uninstall.bean.ChoiceBean;
import com.prilaren.uninstall.bean.ChoiceGroup;
import com.prilaren.uninstall.bean.ProblemBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.util.AppContextHolder;

@RunWith(RobolectricTestRunner.class)
public class UninstallConfigManagerTest {

    @Test
    public void shippedConfigsGiveOneProblemPerActionAndTheChoicesWithOthers() {
        AppContextHolder.context = ApplicationProvider.getApplicationContext();
        UninstallConfigManager manager = new UninstallConfigManager();

        List<ProblemBean> problems = manager.filterVisible(manager.getProblems());
        List<Integer> types = new ArrayList<>();
        for (ProblemBean problem : problems) {
            types.add(problem.type);
        }
        assertEquals(List.of(1, 2, 3, 4, 5), types);
        // The clean-cache card formats the freed size into its text.
        assertEquals("Clear 12.5 MB of cache and downloaded materials in one tap",
                String.format(problems.get(0).getContentByLanguage(), 12.5f));

        ChoiceGroup group = manager.getChoiceGroup();
        assertNotSame(group, manager.getChoiceGroup());
        boolean others = false;
        for (ChoiceBean bean : group.getBeans()) {
            others |= ChoiceBean.OTHERS.equals(bean.name);
        }
        assertTrue(others);
    }

    @Test
    public void hiddenAndNullProblemsAreLeftOut() {
        ProblemBean shown = new ProblemBean();
        ProblemBean hidden = new ProblemBean();
        hidden.hide = true;
        List<ProblemBean> problems = new ArrayList<>();
        problems.add(shown);
        problems.add(null);
        problems.add(hidden);

        assertEquals(List.of(shown), new UninstallConfigManager().filterVisible(problems));
    }
}
