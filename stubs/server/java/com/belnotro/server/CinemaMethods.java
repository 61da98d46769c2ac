// Part of the backend stand-in: showings, seats and posters.
package com.belnotro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

class CinemaMethods {

    static void register(BackendServer s) {
        // The seed gives each showing as days from today and a time of day.
        for (JsonElement e : s.db.getAsJsonArray("movies")) {
            JsonObject m = e.getAsJsonObject();
            m.addProperty("PlayDate", LocalDate.now().plusDays(m.get("Days").getAsInt()) + " " + BackendServer.str(m, "Time"));
        }
        s.method("BookMovie.aspx/GetMovieVOList", (p, session) -> {
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            JsonArray list = new JsonArray();
            synchronized (s.db) {
                for (JsonElement e : s.db.getAsJsonArray("movies")) {
                    JsonObject m = e.getAsJsonObject();
                    if (BackendServer.str(m, "PlayDate").compareTo(now) > 0) {
                        JsonObject row = BackendServer.copy(new JsonObject(), m, "ID", "Name", "Duration", "PlayDate", "BookLimit");
                        row.addProperty("BookCount", seats(s, BackendServer.str(m, "ID"), null).size());
                        list.add(row);
                    }
                }
            }
            JsonObject d = BackendServer.ok();
            d.add("MovieVOList", list);
            return d;
        });
        s.method("BookMovie.aspx/GetSeatsVO", (p, session) -> {
            JsonObject d = BackendServer.ok();
            synchronized (s.db) {
                d.add("SeatNumbers", s.gson.toJsonTree(seats(s, BackendServer.str(p, "movieId"), null)));
            }
            return d;
        });
        s.method("BookMovie.aspx/BookSeat", (p, session) -> {
            String movieId = BackendServer.str(p, "movieId");
            JsonObject movie = movie(s, movieId);
            if (session.userId == null || movie == null) {
                return session.userId == null ? BackendServer.error(13, "请重新登录") : BackendServer.error(1, "影片不存在");
            }
            JsonArray wanted = p.getAsJsonArray("seatNumbers");
            JsonArray hall = s.db.getAsJsonObject("cinemaHall").getAsJsonArray("seatsPerRow");
            synchronized (s.db) {
                if (seats(s, movieId, session.userId).size() + wanted.size() > movie.get("BookLimit").getAsInt()) {
                    return BackendServer.error(2, "超过可订座位数");
                }
                List<Integer> taken = seats(s, movieId, null);
                for (JsonElement e : wanted) {
                    int seat = e.getAsInt();
                    if (taken.contains(seat) || seat / 10 < 1 || seat / 10 > hall.size() || seat % 10 < 1
                            || seat % 10 > hall.get(seat / 10 - 1).getAsInt()) {
                        return BackendServer.error(3, String.format("%d排%d座不可订", seat / 10, seat % 10));
                    }
                }
                for (JsonElement e : wanted) {
                    JsonObject booking = new JsonObject();
                    booking.addProperty("MovieId", movieId);
                    booking.addProperty("UserId", session.userId);
                    booking.add("Seat", e);
                    s.db.getAsJsonArray("cinemaBookings").add(booking);
                }
            }
            return BackendServer.ok();
        });
        s.method("BookMovie.aspx/CancelSeat", (p, session) -> {
            if (session.userId == null) {
                return BackendServer.error(13, "请重新登录");
            }
            synchronized (s.db) {
                for (Iterator<JsonElement> it = s.db.getAsJsonArray("cinemaBookings").iterator(); it.hasNext();) {
                    JsonObject b = it.next().getAsJsonObject();
                    if (BackendServer.str(b, "MovieId").equals(BackendServer.str(p, "movieId")) && BackendServer.str(b, "UserId").equals(session.userId)) {
                        it.remove();
                    }
                }
            }
            return BackendServer.ok();
        });
        s.method("BookMovie.aspx/GetMyMovieList", (p, session) -> {
            JsonObject qo = p.getAsJsonObject("qo");
            String user = BackendServer.str(qo, "BookUser");
            List<JsonObject> mine = new ArrayList<>();
            synchronized (s.db) {
                for (JsonElement e : s.db.getAsJsonArray("movies")) {
                    List<Integer> seats = seats(s, BackendServer.str(e.getAsJsonObject(), "ID"), user);
                    if (!seats.isEmpty()) {
                        JsonObject row = BackendServer.copy(new JsonObject(), e.getAsJsonObject(), "Name", "Duration", "PlayDate");
                        row.add("MovieId", e.getAsJsonObject().get("ID"));
                        row.add("SeatNumbers", s.gson.toJsonTree(seats));
                        mine.add(row);
                    }
                }
            }
            return BackendServer.page(mine, qo.get("pageNumber").getAsInt(), qo.get("pageSize").getAsInt());
        });
    }

    /** The movie's poster: a plain image in its seeded colour; null (404) for an unknown movie. */
    static byte[] poster(BackendServer s, String id) throws IOException {
        JsonObject movie = movie(s, id);
        if (movie == null) {
            return null;
        }
        int[] pixels = new int[60 * 80];
        Arrays.fill(pixels, Integer.parseInt(BackendServer.str(movie, "PosterColor").substring(1), 16));
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 60, 80, pixels, 0, 60);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static JsonObject movie(BackendServer s, String id) {
        for (JsonElement e : s.db.getAsJsonArray("movies")) {
            if (BackendServer.str(e.getAsJsonObject(), "ID").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The seats booked for the movie, by the given user or (userId null) by anyone. */
    static List<Integer> seats(BackendServer s, String movieId, String userId) {
        List<Integer> seats = new ArrayList<>();
        for (JsonElement e : s.db.getAsJsonArray("cinemaBookings")) {
            JsonObject b = e.getAsJsonObject();
            if (BackendServer.str(b, "MovieId").equals(movieId) && (userId == null || userId.equals(BackendServer.str(b, "UserId")))) {
                seats.add(b.get("Seat").getAsInt());
            }
        }
        return seats;
    }
}
