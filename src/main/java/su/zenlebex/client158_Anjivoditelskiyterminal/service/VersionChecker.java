package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import com.github.zafarkhaja.semver.Version;

/**
 * Tells whether a version is at least the minimum supported one.
 */
class VersionChecker {
    private final Version minimum;

    VersionChecker(String minimum) {
        this.minimum = Version.valueOf(minimum);
    }

    boolean isSupported(Version version) {
        return version.compareTo(minimum) >= 0;
    }
}
