/*
 * Pairs success, loading and error states with paging and update variants.
 */
package cool.blaster.app

enum class DataStatus {
    SUCCESS, SUCCESS_PAGING, SUCCESS_UPDATE,
    LOADING, LOADING_PAGING, LOADING_UPDATE,
    ERROR, ERROR_PAGING, ERROR_UPDATE;
}
