/*
 * Plain record carrying one store product's title, identifier and price to native code.
 */
package sdk.platformServices.billing;

public class ProductDescription
{
    public String tittle;
    public String productId;
    public String price;
}
