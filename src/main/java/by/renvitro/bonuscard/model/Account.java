/*
 * Parses the login response JSON into a profile, its cards and a balance with collection and
 * spending rules. The raw text is kept so PrefsStore can save it and rebuild the object later.
 * Every key read is required, and a missing key or wrong type throws JSONException from the
 * constructor.
 */
package by.renvitro.bonuscard.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Пользователь аккаунта
 */
public class Account {
    private String id;

    private String name;

    private boolean disabled;

    private List<Card> cards;

    private double currentPoints;

    private double totalPoints;

    private double currentGel;

    private double totalSpentGel;

    private double totalSpentPoints;


    private Rules rules;

    /**
     * Holds the exact text passed in, so saving and reloading it gives the same parse.
     */
    private String rawJson;

    public Account(String rawJson) throws JSONException {
        this.rawJson = rawJson;
        JSONObject root = new JSONObject(rawJson);
        // Expected shape: profile {id, name, disabled}, cards [{number, disabled}], balance
        // {currentPoints, totalPoints, currentGel, totalSpentGel, totalSpentPoints, rules
        // {collectionRules [{percent, gel}], spendingRule {point, gel}}}.
        JSONObject profile = root.getJSONObject("profile");
        this.id = profile.getString("id");
        this.name = profile.getString("name");
        this.disabled = profile.getBoolean("disabled");
        this.cards = new ArrayList<>();

        JSONArray cardsArray = root.getJSONArray("cards");
        for (int i = 0; i < cardsArray.length(); i++) {
            JSONObject card = cardsArray.getJSONObject(i);
            cards.add(new Card(card.getString("number"), card.getBoolean("disabled")));
        }
        JSONObject balance = root.getJSONObject("balance");
        currentPoints = balance.getDouble("currentPoints");
        totalPoints = balance.getDouble("totalPoints");
        currentGel = balance.getDouble("currentGel");
        totalSpentGel = balance.getDouble("totalSpentGel");
        totalSpentPoints = balance.getDouble("totalSpentPoints");
        // rules sits inside balance, not at the root.
        JSONObject rulesJson = balance.getJSONObject("rules");
        List<Rules.CollectionRule> collectionRules = new ArrayList<>();
        JSONArray collectionRulesArray = rulesJson.getJSONArray("collectionRules");
        for (int i = 0; i < collectionRulesArray.length(); i++) {
            JSONObject r = collectionRulesArray.getJSONObject(i);
            collectionRules.add(new Rules.CollectionRule(r.getDouble("percent"), r.getDouble("gel")));
        }
        JSONObject spendingRule = rulesJson.getJSONObject("spendingRule");
        // The spending rule's point value becomes Rules.points.
        rules = new Rules(spendingRule.getDouble("point"), spendingRule.getDouble("gel"), collectionRules);
    }

    public String getName() {
        return name;
    }

    public double getCurrentPoints() {
        return currentPoints;
    }

    public double getTotalPoints() {
        return totalPoints;
    }

    public double getCurrentGel() {
        return currentGel;
    }

    public double getTotalSpentPoints() {
        return totalSpentPoints;
    }

    public Rules getRules() {
        return rules;
    }

    public String getRawJson() {
        return rawJson;
    }
}
