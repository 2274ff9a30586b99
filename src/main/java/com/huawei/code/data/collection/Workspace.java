/*
 * Represents a root directory of Java projects and hands out the statistics services built over
 * it. Each service is created on first request under the instance lock, with this workspace passed
 * to its constructor, and then reused. A process-wide instance is built lazily through a holder
 * class, and create builds separate instances for other paths. The project list is scanned from
 * the root's subdirectories once and cached.
 */
package com.huawei.code.data.collection;

import com.huawei.code.data.collection.partial.ast.Project;
import com.huawei.code.data.collection.services.CallStatisticsV2;
import com.huawei.code.data.collection.services.ChainAccess;
import com.huawei.code.data.collection.services.KnownTypes;
import com.huawei.code.data.collection.services.NewInstanceStatistics;
import com.huawei.code.data.collection.services.TypeStatistics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class Workspace {

	private final File root;
	protected KnownTypes knownTypes;
	private List<Project> projectList;

	private TypeStatistics typeStatistics;
	private CallStatisticsV2 callStatisticsV2;
	private NewInstanceStatistics newInstanceStatistics;
	private ChainAccess chainAccess;

	protected Workspace(File root) {
		this.root = root;
	}


	/**
	 * The JVM initialises this class on the first getInstance call, so the instance is built once
	 * without explicit locking.
	 */
	private static class LazyHolder {
		private static final Workspace INSTANCE;

		static {
			File root = new File("C:\\Users\\sampleuser\\Documents\\java_projects\\java_projects");//todo: obsolete; Give another way for configure this
			// Falls back to the DS_PATH environment variable; if it is unset, new File(null)
			// throws NullPointerException during class initialisation.
			if (!root.isDirectory()) {
				root = new File(System.getenv("DS_PATH"));
			}
			INSTANCE = new Workspace(root);
		}
	}

	//Lazy holder singleton
	public static Workspace getInstance() {
		return LazyHolder.INSTANCE;
	}

	public synchronized KnownTypes getKnownTypes() {
		if (knownTypes != null) return knownTypes;

		knownTypes = new KnownTypes(this);
		return knownTypes;
	}


	public List<Project> getProjects() {
		if (projectList != null) return projectList;

		ArrayList<Project> prs = new ArrayList<>();

		// listFiles returns null when root is not a readable directory; nullToEmpty turns that
		// into an empty array, so the project list comes out empty.
		for (File dir : ArrayUtils.nullToEmpty(root.listFiles(), File[].class)) {
			if (dir.isDirectory()) {
                // A directory with this fixed name is skipped and gets no Project.
                if (dir.getName().equals("scalify")) continue;

				Project project = new Project(dir, this);
				prs.add(project);
			}
		}

		projectList = prs;

		return prs;
	}

	public File root() {
		return root;
	}

	static Workspace create(String path) {
		File file = new File(path);
		return new Workspace(file);
	}

	synchronized public TypeStatistics typeStatistics() {
		if (typeStatistics == null) {
			typeStatistics = new TypeStatistics(this);
		}
		return typeStatistics;
	}
    synchronized public CallStatisticsV2 callStatistics() {
		if (callStatisticsV2 == null) {
			callStatisticsV2 = new CallStatisticsV2(this);
		}
		return callStatisticsV2;
	}

	synchronized public NewInstanceStatistics constructorStatistics() {

		if (newInstanceStatistics == null) {
			newInstanceStatistics = new NewInstanceStatistics(this);
		}
		return newInstanceStatistics;
	}

	synchronized public ChainAccess chains() {
		if (chainAccess == null) {
			chainAccess = new ChainAccess(this);
		}
		return chainAccess;
	}
}
