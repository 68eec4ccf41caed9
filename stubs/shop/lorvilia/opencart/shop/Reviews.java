package lorvilia.opencart.shop;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Product reviews and their ratings. Ratings are kept out of 100; the app shows them as stars (out of 5). */
class Reviews {
    static void register(final ShopServer shop) {
        // {name, text, rating, product_id} -> {message}, or {error} when the shop's rules refuse it
        shop.json("writeProductReview", (session, request) -> {
            String name = request.optString("name"), text = request.optString("text");
            double rating = request.optDouble("rating", 0);
            String error = name.length() < 3 || name.length() > 25 ? "Review name must be between 3 and 25 characters."
                    : text.length() < 25 || text.length() > 1000 ? "Review text must be between 25 and 1000 characters."
                    : rating < 1 || rating > 5 ? "Please select a review rating." : null;
            if (error != null) {
                return new JSONObject().put("error", error);
            }
            // The review is stored at once, so the rating details of the product list it straight
            // away; OpenCart keeps a new review disabled until the shop approves it.
            add(shop, request.getString("product_id"), name, "", text, (int) rating, new JSONArray());
            return new JSONObject().put("message", "Thank you for your review.");
        });
        // SOAP {productId} -> the average stars per rating, the reviews with their stars, the rating form
        shop.soap("mobikulCatalogGetproductratingDetails", (session, request) -> {
            JSONArray reviewList = new JSONArray(), ratingData = new JSONArray();
            Map<String, double[]> totals = new LinkedHashMap<String, double[]>();
            for (JSONObject review : shop.list("reviews")) {
                if (review.getString("product_id").equals(request.getString("productId"))) {
                    JSONArray ratings = new JSONArray();
                    for (int i = 0; i < review.getJSONArray("ratings").length(); i++) {
                        JSONObject rating = review.getJSONArray("ratings").getJSONObject(i);
                        double stars = rating.getDouble("value") / 20;
                        ratings.put(new JSONObject().put("label", rating.getString("label")).put("value", String.valueOf(stars)));
                        double[] total = totals.computeIfAbsent(rating.getString("label"), label -> new double[2]);
                        total[0] += stars;
                        total[1]++;
                    }
                    reviewList.put(new JSONObject().put("id", review.getString("review_id"))
                            .put("title", review.getString("title")).put("details", review.getString("text"))
                            .put("reviewBy", review.getString("author")).put("reviewOn", review.getString("date_added"))
                            .put("ratings", ratings));
                }
            }
            for (Map.Entry<String, double[]> total : totals.entrySet()) {
                ratingData.put(new JSONObject().put("ratingCode", total.getKey())
                        .put("ratingValue", String.valueOf(total.getValue()[0] / total.getValue()[1])));
            }
            return new JSONObject().put("ratingData", ratingData).put("reviewList", reviewList)
                    .put("ratingFormData", shop.data.getJSONArray("rating_form"));
        });
        // SOAP {id, ratings: {form id: chosen value}, detail, title, nickname, customerId} -> {message}
        shop.soap("mobikulCustomerSaveReview", (session, request) -> {
            JSONObject chosen = request.getJSONObject("ratings");
            JSONArray ratings = new JSONArray();
            int sum = 0;
            for (JSONObject form : shop.list("rating_form")) {
                int stars = ShopServer.strings(form.getJSONArray("values")).indexOf(chosen.optString(form.getString("id"))) + 1;
                if (stars > 0) {
                    ratings.put(new JSONObject().put("label", form.getString("name")).put("value", stars * 20));
                    sum += stars;
                }
            }
            add(shop, request.getString("id"), request.getString("nickname"), request.getString("title"),
                    request.getString("detail"), ratings.length() == 0 ? 0 : Math.round((float) sum / ratings.length()), ratings);
            return new JSONObject().put("message", "Thank you for your review.");
        });
        // SOAP {reviewId, ...} -> the review with its product and the product's average stars
        shop.soap("mobikulCustomerGetreviewDetail", (session, request) -> {
            JSONObject review = shop.find("reviews", "review_id", request.getString("reviewId"));
            if (review == null) {
                throw new IllegalArgumentException("No such review.");
            }
            JSONObject product = shop.product(review.getString("product_id"));
            JSONArray ratingData = new JSONArray();
            for (int i = 0; i < review.getJSONArray("ratings").length(); i++) {
                JSONObject rating = review.getJSONArray("ratings").getJSONObject(i);
                ratingData.put(new JSONObject().put("ratingCode", rating.getString("label")).put("ratingValue", rating.getString("value")));
            }
            double sum = 0;
            int count = 0;
            for (JSONObject each : shop.list("reviews")) {
                if (each.getString("product_id").equals(review.getString("product_id"))) {
                    sum += each.getDouble("rating");
                    count++;
                }
            }
            return new JSONObject().put("image", shop.imageUrl(product)).put("name", product.getString("name"))
                    .put("ratingData", ratingData).put("reviewDate", review.getString("date_added"))
                    .put("reviewDetail", review.getString("text")).put("rating", String.valueOf(sum / count));
        });
    }

    static void add(ShopServer shop, String productId, String author, String title, String text, int rating, JSONArray ratings) throws JSONException {
        shop.data.getJSONArray("reviews").put(new JSONObject().put("review_id", shop.nextId("reviews", "review_id"))
                .put("product_id", productId).put("author", author).put("title", title).put("text", text)
                .put("rating", rating).put("date_added", LocalDate.now().toString()).put("ratings", ratings));
    }
}
