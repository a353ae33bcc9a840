// Part of the stand-in for the app's backend server: its data in memory (made fresh from the seed
// file at each start) and the records of what customers do.
package stub.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class State {

    static final int REDEEM = 0, CHECKIN = 1, REWARD = 2, RECHARGE = 3, BONUS = 4;

    static class City {
        int id;
        String name;
    }

    static class Brand {
        int id;
        String name;
        List<Outlet> outlets = new ArrayList<>();
        List<Offer> offers = new ArrayList<>();
    }

    static class Outlet {
        int id, cityId;
        String name, address;
        double lat, lng;
        transient Brand brand;
    }

    static class Offer {
        int id, minPoints, rewardPoints;
        String title, description, terms, startTime, endTime, posted, expires;
        List<Integer> validDays = new ArrayList<>();
        transient Brand brand;
    }

    static class RewardBrand {
        int id;
        String name, terms;
        int isRecharge;
        Integer requiredCredit;
        List<RewardOffer> offers = new ArrayList<>();
    }

    static class RewardOffer {
        int id, type, pointsRequired;
        String title, description, terms, howToUse, freebieCoupon;
        /** Its own picture's path ("" for none); absent: the brand's. */
        String image;
        transient RewardBrand brand;
    }

    static class Operator {
        int id, type;
        String operator;
        /** How a recharge on it ends: 1 done, 0 pending (a slow operator), 2 failed (one that is down). */
        int rechargeStatus = 1;
    }

    static class FacebookFriend {
        String fbId, fbName;
    }

    static class StaticInfo {
        String congratsImage, message, inviteScreen, fbMsg;
        int referralPoints, checkinPoints, pageSize, feedRadiusM;
    }

    static class PocketItem {
        int offerId, locationId;
    }

    static class HistoryItem {
        String kind, mobile;
        int offerId, locationId, rewardOfferId, operatorId, amount;
        double daysAgo;
    }

    static class Customer {
        int id;
        String name, email, password, phone, referralCode, fbId = "";
        /** A path on this server ("/images/avatar_1.png", "/uploads/2.jpg") or "". */
        String image = "";
        boolean verified, emailVerified;
        int pushStatus = 1, socialStatus = 1, broadcastFeed = 1, openingCredits;
        double lat, lng;
        List<Integer> follows = new ArrayList<>();
        List<Integer> favourites = new ArrayList<>();
        List<PocketItem> pocket = new ArrayList<>();
        List<HistoryItem> history = new ArrayList<>();
        transient String token, otp, otpPhone, referredBy;
        transient boolean located;
    }

    /** One thing a customer did: a redemption, a check-in, a reward, a recharge or a bonus. */
    static class Event {
        int id, type, earned, deducted, amount, status;
        Customer customer;
        Outlet outlet;
        Offer offer;
        RewardOffer reward;
        RewardBrand rewardBrand;
        Operator operator;
        String transactionId, coupon, pin, mobile, title;
        long time;
        double lat, lng;
    }

    static class Seed {
        StaticInfo staticInfo;
        Map<String, String> pages;
        List<City> cities;
        List<Brand> brands;
        List<RewardBrand> rewardBrands;
        List<Operator> operators;
        List<FacebookFriend> facebookFriends;
        List<Customer> customers;
    }

    final StaticInfo info;
    final Map<String, String> pages;
    final List<City> cities;
    final List<Brand> brands;
    final List<Outlet> outlets = new ArrayList<>();
    final List<RewardBrand> rewardBrands;
    final List<Operator> operators;
    final List<FacebookFriend> facebookFriends;
    final List<Customer> customers;
    final List<Event> events = new ArrayList<>();
    /** Uploaded pictures by path ("/uploads/3.jpg"): content type and bytes. */
    final Map<String, FormData.Upload> uploads = new HashMap<>();
    /** The last OTP sent, by phone and by e-mail; and the last e-mail sent, by address. */
    final Map<String, String> otps = new HashMap<>();
    final Map<String, String> mails = new HashMap<>();
    String lastOtp;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;

    /** Reads the seed ("seed.json" on the class path, else the file the property stub.seed names, else stubs/data/seed.json). */
    static State load() throws IOException {
        InputStream in = State.class.getResourceAsStream("/seed.json");
        if (in == null) {
            in = Files.newInputStream(Paths.get(System.getProperty("stub.seed", "stubs/data/seed.json")));
        }
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new State(gson.fromJson(reader, Seed.class));
        }
    }

    private State(Seed seed) {
        info = seed.staticInfo;
        pages = seed.pages;
        cities = seed.cities;
        brands = seed.brands;
        rewardBrands = seed.rewardBrands;
        operators = seed.operators;
        facebookFriends = seed.facebookFriends;
        customers = seed.customers;
        for (Brand brand : brands) {
            for (Outlet outlet : brand.outlets) {
                outlet.brand = brand;
                outlets.add(outlet);
            }
            for (Offer offer : brand.offers) offer.brand = brand;
        }
        for (RewardBrand brand : rewardBrands) {
            for (RewardOffer offer : brand.offers) offer.brand = brand;
        }
        long now = System.currentTimeMillis();
        for (Customer c : customers) {
            c.located = c.lat != 0 || c.lng != 0;
            if (c.openingCredits > 0) bonus(c, c.openingCredits, "Welcome credits", now - 30L * 86400000L);
        }
        // The seeded history goes through the same records as the live calls, dated in the past.
        // The seeded pocket is what the customer holds now, whatever the past redemptions took.
        for (Customer c : customers) {
            List<PocketItem> pocket = new ArrayList<>(c.pocket);
            for (HistoryItem h : c.history) {
                long time = now - (long) (h.daysAgo * 86400000L);
                if ("redeem".equals(h.kind)) {
                    redeem(c, outlet(h.locationId), offer(h.offerId), time);
                } else if ("checkin".equals(h.kind)) {
                    checkin(c, outlet(h.locationId), time);
                } else if ("reward".equals(h.kind)) {
                    reward(c, rewardOffer(h.rewardOfferId), c.lat, c.lng, time);
                } else if ("recharge".equals(h.kind)) {
                    recharge(c, rechargeBrand(), operator(h.operatorId), h.mobile, h.amount, c.lat, c.lng, time);
                }
            }
            c.pocket.clear();
            c.pocket.addAll(pocket);
        }
    }

    // ---- look-ups

    Customer byToken(String token) {
        if (token.isEmpty()) return null;
        for (Customer c : customers) if (token.equals(c.token)) return c;
        return null;
    }

    Customer byEmail(String email) {
        if (email.isEmpty()) return null;
        for (Customer c : customers) if (email.equalsIgnoreCase(c.email)) return c;
        return null;
    }

    Customer byPhone(String phone) {
        String p = digits(phone);
        if (p.isEmpty()) return null;
        for (Customer c : customers) if (p.equals(digits(c.phone))) return c;
        return null;
    }

    Customer byFbId(String fbId) {
        if (fbId.isEmpty()) return null;
        for (Customer c : customers) if (fbId.equals(c.fbId)) return c;
        return null;
    }

    Customer byReferralCode(String code) {
        for (Customer c : customers) if (c.verified && code.equalsIgnoreCase(c.referralCode)) return c;
        return null;
    }

    Customer customer(int id) {
        for (Customer c : customers) if (c.id == id) return c;
        return null;
    }

    Outlet outlet(int id) {
        for (Outlet o : outlets) if (o.id == id) return o;
        return null;
    }

    Offer offer(int id) {
        for (Brand b : brands) for (Offer o : b.offers) if (o.id == id) return o;
        return null;
    }

    Brand brand(int id) {
        for (Brand b : brands) if (b.id == id) return b;
        return null;
    }

    RewardBrand rewardBrand(int id) {
        for (RewardBrand b : rewardBrands) if (b.id == id) return b;
        return null;
    }

    RewardBrand rechargeBrand() {
        for (RewardBrand b : rewardBrands) if (b.isRecharge == 1) return b;
        return null;
    }

    RewardOffer rewardOffer(int id) {
        for (RewardBrand b : rewardBrands) for (RewardOffer o : b.offers) if (o.id == id) return o;
        return null;
    }

    Operator operator(int id) {
        for (Operator o : operators) if (o.id == id) return o;
        return null;
    }

    // ---- figures

    /** The customer's credits: all earned less all spent. */
    int credits(Customer c) {
        int total = 0;
        for (Event e : events) if (e.customer == c) total += e.earned - e.deducted;
        return total;
    }

    /** The customer's credits at one brand. */
    int brandPoints(Customer c, Brand brand) {
        int total = 0;
        for (Event e : events) if (e.customer == c && e.outlet != null && e.outlet.brand == brand) total += e.earned - e.deducted;
        return total;
    }

    /** The credits the customer ever earned at places, by redeeming and checking in (the leaderboard's points). */
    int earned(Customer c) {
        int total = 0;
        for (Event e : events) if (e.customer == c && e.outlet != null) total += e.earned;
        return total;
    }

    int redeemCount(Customer c) {
        int count = 0;
        for (Event e : events) if (e.customer == c && e.type == REDEEM) count++;
        return count;
    }

    boolean expired(Offer offer) {
        return parseUtc(offer.expires) < System.currentTimeMillis();
    }

    List<Offer> currentOffers(Brand brand) {
        List<Offer> list = new ArrayList<>();
        for (Offer o : brand.offers) if (!expired(o)) list.add(o);
        return list;
    }

    Set<Integer> followerIds(Customer c) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Customer other : customers) if (other.follows.contains(c.id)) ids.add(other.id);
        return ids;
    }

    // ---- records

    Event redeem(Customer c, Outlet outlet, Offer offer, long time) {
        Event e = event(c, REDEEM, time, outlet.lat, outlet.lng);
        e.outlet = outlet;
        e.offer = offer;
        e.earned = offer.rewardPoints;
        e.deducted = offer.minPoints;
        e.title = offer.title;
        for (int i = c.pocket.size() - 1; i >= 0; i--) {
            if (c.pocket.get(i).offerId == offer.id) c.pocket.remove(i);
        }
        return e;
    }

    Event checkin(Customer c, Outlet outlet, long time) {
        Event e = event(c, CHECKIN, time, outlet.lat, outlet.lng);
        e.outlet = outlet;
        e.earned = info.checkinPoints;
        e.title = "Check-in";
        return e;
    }

    Event reward(Customer c, RewardOffer offer, double lat, double lng, long time) {
        Event e = event(c, REWARD, time, lat, lng);
        e.reward = offer;
        e.rewardBrand = offer.brand;
        e.deducted = offer.pointsRequired;
        e.title = offer.title;
        e.coupon = offer.freebieCoupon != null ? offer.freebieCoupon : code(10);
        e.pin = offer.type == 1 ? digits(4) : "";
        return e;
    }

    Event recharge(Customer c, RewardBrand brand, Operator operator, String mobile, int amount, double lat, double lng, long time) {
        Event e = event(c, RECHARGE, time, lat, lng);
        e.rewardBrand = brand;
        e.operator = operator;
        e.mobile = mobile;
        e.amount = amount;
        e.status = operator.rechargeStatus;
        e.deducted = e.status == 2 ? 0 : amount;
        e.title = "Mobile recharge";
        return e;
    }

    Event bonus(Customer c, int credits, String title, long time) {
        Event e = event(c, BONUS, time, c.lat, c.lng);
        e.earned = credits;
        e.title = title;
        return e;
    }

    private Event event(Customer c, int type, long time, double lat, double lng) {
        Event e = new Event();
        e.id = events.size() + 1;
        e.type = type;
        e.customer = c;
        e.time = time;
        e.lat = lat;
        e.lng = lng;
        e.transactionId = code(10);
        events.add(e);
        return e;
    }

    // ---- messages

    /** Makes a new OTP for the customer and "sends" it by SMS to phone (the log shows it). */
    void sendOtp(Customer c, String phone) {
        c.otp = digits(4);
        c.otpPhone = phone;
        otps.put(digits(phone), c.otp);
        if (c.email != null && !c.email.isEmpty()) otps.put(c.email.toLowerCase(Locale.ENGLISH), c.otp);
        lastOtp = c.otp;
        System.out.println("[stub-server] SMS to " + phone + ": Your one time password to verify your phone: " + c.otp);
    }

    void sendMail(String to, String text) {
        mails.put(to.toLowerCase(Locale.ENGLISH), text);
        System.out.println("[stub-server] E-mail to " + to + ": " + text);
    }

    // ---- small helpers

    int newId() {
        return ++nextId;
    }

    String token() {
        return code(32).toLowerCase(Locale.ENGLISH);
    }

    String code(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    String digits(int length) {
        StringBuilder sb = new StringBuilder();
        sb.append(1 + random.nextInt(9));
        for (int i = 1; i < length; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    /** The digits of a phone number: the last ten, so "+91 98765 43210" and "9876543210" are the same. */
    static String digits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    static long parseUtc(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
