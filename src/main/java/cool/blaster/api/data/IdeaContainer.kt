/*
 * Wraps a single Idea in a data class with value equality.
 */
package cool.blaster.api.data

data class IdeaContainer(val idea: Idea)
