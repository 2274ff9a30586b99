/*
 * Pairs a proposal option (possibly null) with a finite rating and orders such pairs from highest
 * rating down. The option and rating are final, so changing a rating means making a copy with
 * with(), which keeps originalRating but resets especiallyGood and data; forOption keeps only the
 * rating. The other three fields are mutable, and equality and hash code cover all five fields.
 */
package com.huawei.code.complete.suggestions.impl;

import com.huawei.code.complete.context.IAccessOption;
import com.huawei.code.complete.context.options.RefAccess;
import com.huawei.code.complete.suggestions.ISuggestion;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RatedOption implements Comparable<RatedOption>, Serializable {

    private static final long serialVersionUID = 3092771944872525363L;

    /**
     * The option's declared type is not Serializable, so the serialization warning on this field
     * is suppressed.
     */
    @SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "Workis. Don't touch it.")
    private final IAccessOption option;

    private final double rating;

    private boolean especiallyGood;
    private double originalRating;

    private Object data;

    public RatedOption with(double rating) {
        RatedOption ratedOption = new RatedOption(option, rating);
        ratedOption.originalRating = originalRating;
        return ratedOption;
    }

    public RatedOption(@Nullable IAccessOption option, double rating) {
        // NaN or infinite ratings are rejected so comparisons and sorting stay well defined.
        if (Double.isNaN(rating) || Double.isInfinite(rating)) {
            throw new IllegalStateException();
        }
        this.option = option;
        this.rating = rating;
    }

    public IAccessOption getOption() {
        return option;
    }

    public double getRating() {
        return rating;
    }

    public boolean isEspeciallyGood() {
        return especiallyGood;
    }

    void setEspeciallyGood(boolean especiallyGood) {
        this.especiallyGood = especiallyGood;
    }

    public double getOriginalRating() {
        return originalRating;
    }

    public void setOriginalRating(double originalRating) {
        this.originalRating = originalRating;
    }

    public Object getData() {
        return data;
    }

    void setData(Object data) {
        this.data = data;
    }

    public RatedOption forOption(@Nullable IAccessOption option) {
        return new RatedOption(option, rating);
    }

    @Override
    public String toString() {
        return option + ":" + rating;
    }

    @Override
    public int compareTo(@Nonnull RatedOption o) {
        Objects.requireNonNull(o);
        // Arguments are reversed so that sorting puts higher ratings first; 0.9 sorts before 0.4.
        return Double.compare(o.rating, rating);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RatedOption)) {
            return false;
        }
        RatedOption that = (RatedOption) o;
        return Double.compare(that.rating, rating) == 0 && especiallyGood == that.especiallyGood && Double.compare(that.originalRating, originalRating) == 0
                && Objects.equals(option, that.option) && Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(option, rating, especiallyGood, originalRating, data);
    }

    public ISuggestion toSuggestion() {
        return option.toSuggestion(this);
    }

    public boolean isConstant() {
        // A null option is never constant, since instanceof fails on null.
        return option instanceof RefAccess && ((RefAccess) option).isConstant();
    }
}
