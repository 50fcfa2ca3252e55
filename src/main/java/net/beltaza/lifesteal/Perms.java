package net.beltaza.lifesteal;

import org.bukkit.permissions.Permissible;

/**
 * Permission checks.
 *
 * <ul>
 * <li>{@code suppressUndeclared = true}: a node that is not explicitly set is
 * read as a denial.
 * <li>{@code suppressUndeclared = false}: the plain {@code hasPermission} answer
 * is used.
 * </ul>
 */
public final class Perms {

	private Perms() {
	}

	/**
	 * Whether {@code target} holds {@code node}, under the suppression rule above.
	 *
	 * @param target            what is being checked
	 * @param node              the configured node; an empty string never passes
	 * @param suppressUndeclared see class docs
	 */
	public static boolean has(Permissible target, String node, boolean suppressUndeclared) {
		// A missing target or empty node denies, whereas permits() treats an empty node as open.
		if (target == null || node == null || node.isEmpty()) {
			return false;
		}
		// With suppression, a node that is not explicitly set denies without consulting
		// hasPermission.
		if (suppressUndeclared && !target.isPermissionSet(node)) {
			return false;
		}
		return target.hasPermission(node);
	}

	/**
	 * Plain node test where an empty or missing node means open to everyone.
	 */
	public static boolean permits(Permissible target, String node) {
		if (node == null || node.isEmpty()) {
			return true;
		}
		// A null target is denied whenever a real node is given.
		return target != null && target.hasPermission(node);
	}
}
