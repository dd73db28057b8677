/*
 * Holds the spending rule as a points value paired with a gel value, plus the collection rules,
 * each a percent with a gel value, all as read by Account from balance.rules.
 */
package by.renvitro.bonuscard.model;

import java.util.List;

public class Rules {
    private double points;
    private double gel;
    private List<CollectionRule> collectionRules;

    public Rules(double points, double gel, List<CollectionRule> collectionRules) {
        this.points = points;
        this.gel = gel;
        this.collectionRules = collectionRules;
    }

    public double getPoints() {
        return points;
    }

    public double getGel() {
        return gel;
    }

    public static class CollectionRule {
        private double percent;
        private double gel;

        public CollectionRule(double percent, double gel) {
            this.percent = percent;
            this.gel = gel;
        }
    }
}
