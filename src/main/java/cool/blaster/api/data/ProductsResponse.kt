/*
 * Wrapper that Gson fills from the products array of a response.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class ProductsResponse(
        @SerializedName("products") val products: List<ProductData>
)
