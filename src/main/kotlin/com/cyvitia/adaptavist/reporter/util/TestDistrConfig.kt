package com.cyvitia.adaptavist.reporter.util

import java.net.URL

/**
 * Test distribution service configuration.
 * @property distrApiURL The URL of the test distribution service.
 * @property auth Authorization is required if true.
 * @property user The username for the service.
 * @property password The password associated with the username.
 * @property tool The testing tool.
 * @property ci The CI name.
 * @property stand The name of the stand used in the testing.
 * @property FPFieldAdapta The Adaptavist field containing the feature pack.
 * @property standNameFieldAdapta The Adaptavist field containing the stand name.
 * @property distrFieldAdapta The Adaptavist field for distribution details.
 */
data class TestDistrConfig(
    val distrApiURL: URL,
    val auth: Boolean,
    val user: String?,
    val password: String?,
    val tool: String,
    val ci: String?,
    val stand: String?,
    val FPFieldAdapta: String,
    val standNameFieldAdapta: String,
    val distrFieldAdapta: String
) {
    /**
     * Password is left out of the string form so it does not appear in logs, while equals and
     * hashCode still include it.
     */
    override fun toString(): String {
        return "DistConfig(" +
                "distrApiURL='$distrApiURL', " +
                "auth='$auth', " +
                "user='$user', " +
                "tool='$tool', " +
                "ci='$ci', " +
                "stand='$stand', " +
                "FPFieldAdapta='$FPFieldAdapta', " +
                "standNameFieldAdapta='$standNameFieldAdapta', " +
                "distrFieldAdapta='$distrFieldAdapta'" +
                ")"
    }

    /**
     * Same 31-multiplier scheme as the generated data class hash; null fields contribute 0 and
     * auth contributes 1 or 0, e.g. two configs differing only in auth differ by 31^8 times 1.
     */
    override fun hashCode(): Int {
        var result = distrApiURL.hashCode()
        result = 31 * result + (if (auth) 1 else 0)
        result = 31 * result + (user?.hashCode() ?: 0)
        result = 31 * result + (password?.hashCode() ?: 0)
        result = 31 * result + tool.hashCode()
        result = 31 * result + (ci?.hashCode() ?: 0)
        result = 31 * result + (stand?.hashCode() ?: 0)
        result = 31 * result + FPFieldAdapta.hashCode()
        result = 31 * result + standNameFieldAdapta.hashCode()
        result = 31 * result + distrFieldAdapta.hashCode()
        return result
    }

    /**
     * Compares every property, password included, in declaration order; two configs are equal only
     * if all ten match, so any override of one method must keep the same fields in the other.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is TestDistrConfig) return false

        if (distrApiURL != other.distrApiURL) return false
        if (auth != other.auth) return false
        if (user != other.user) return false
        if (password != other.password) return false
        if (tool != other.tool) return false
        if (ci != other.ci) return false
        if (stand != other.stand) return false
        if (FPFieldAdapta != other.FPFieldAdapta) return false
        if (standNameFieldAdapta != other.standNameFieldAdapta) return false
        if (distrFieldAdapta != other.distrFieldAdapta) return false

        return true
    }
}
