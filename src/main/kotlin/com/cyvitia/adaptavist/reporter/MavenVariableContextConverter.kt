/*
 * Expands ${name} placeholders in a string from a Maven project's build fields, coordinates and
 * properties. convert starts a recursive pass that replaces one placeholder at a time, and the
 * paramNotFound flag shared with replaceVal records whether that pass matched. mavenProject must
 * be set first.
 */
package com.cyvitia.adaptavist.reporter

import org.apache.maven.plugin.MojoExecutionException
import org.apache.maven.project.MavenProject

class MavenVariableContextConverter {

    /**
     * Non-greedy, so each match stops at the first closing brace; group 1 is the name between the
     * braces.
     */
    private val regex = Regex("\\$\\{(.*?)}")

    lateinit var mavenProject: MavenProject

    fun convert(string: String): String {
        return findAndReplace(StringBuilder(string))
    }

    /**
     * Cleared by replaceVal on any match.
     */
    private var paramNotFound = false

    // Replaces the first ${...} placeholder, then recurses until none remain
    private fun findAndReplace(sb: StringBuilder): String {

        val found: MatchGroup? = regex.find(sb)?.groups?.get(1)

        if (found != null) {

            paramNotFound = true

            replaceVal(sb, found, "project.basedir", mavenProject.basedir.absolutePath)
            replaceVal(sb, found, "project.build.directory", mavenProject.model.build.directory)
            replaceVal(sb, found, "project.build.sourceDirectory", mavenProject.model.build.sourceDirectory)
            replaceVal(sb, found, "project.build.outputDirectory", mavenProject.model.build.outputDirectory)
            replaceVal(sb, found, "project.build.testSourceDirectory", mavenProject.model.build.testSourceDirectory)
            replaceVal(sb, found, "project.build.testOutputDirectory", mavenProject.model.build.testOutputDirectory)
            replaceVal(sb, found, "project.build.scriptSourceDirectory", mavenProject.model.build.scriptSourceDirectory)
            replaceVal(sb, found, "project.build.finalName", mavenProject.model.build.finalName)
            replaceVal(sb, found, "project.groupId", mavenProject.model.groupId)
            replaceVal(sb, found, "project.artifactId", mavenProject.model.artifactId)
            replaceVal(sb, found, "project.version", mavenProject.model.version)
            replaceVal(sb, found, "project.description", mavenProject.model.description)
            replaceVal(sb, found, "project.packaging", mavenProject.model.packaging)

            mavenProject.model.properties.filter { it.key == found.value }.forEach {
                replaceVal(sb, found, it.key as String, it.value as String)
            }

            // An unknown name, or one whose value is null, aborts the build instead of leaving the
            // placeholder in the output.
            if (paramNotFound) {
                throw MojoExecutionException("value for parameter '${found.value}' not found in $sb")
            }

            // Each pass removes one placeholder, so recursion ends when the regex finds none; an
            // inserted value containing ${...} is itself expanded on the next pass.
            return findAndReplace(sb)

        } else {
            return sb.toString()
        }
    }

    /**
     * Example: in "a${x}b" the name x sits at 3..3, so delete(1, 5) removes "${x}" and the value
     * is inserted at index 1.
     */
    private fun replaceVal(sb: StringBuilder, matchGroup: MatchGroup, param: String, value: String?) {

        if (value != null) {
            if (param == matchGroup.value) {
                // the group range covers only the name; widen it to include "${" and "}"
                sb.delete(matchGroup.range.first.minus(2), matchGroup.range.last.plus(2)).insert(matchGroup.range.first.minus(2), value)
                paramNotFound = false
            }
        }
    }
}
