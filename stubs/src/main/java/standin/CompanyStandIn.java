// Stand-in for the company-title lookup: a search by part of a name over the companies it holds, loaded at start from the file named by -Dstandin.companies (default stubs/example/companies.json).
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class CompanyStandIn {

    /** the companies it knows, each {name, taxNo} */
    public static final List<JSONObject> COMPANIES = new CopyOnWriteArrayList<>();

    private CompanyStandIn() {
    }

    static void register() {
        Path file = Paths.get(System.getProperty("standin.companies", "stubs/example/companies.json"));
        if (Files.exists(file)) {
            try {
                JSONArray companies = JSON.parseArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                for (int i = 0; i < companies.size(); i++) {
                    COMPANIES.add(companies.getJSONObject(i));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        StandInServer.route("/company/query", CompanyStandIn::query);
    }

    public static void add(String name, String taxNo) {
        JSONObject company = new JSONObject();
        company.put("name", name);
        company.put("taxNo", taxNo);
        COMPANIES.add(company);
    }

    private static JSONObject query(JSONObject request) {
        String keyword = request.getString("keyword");
        JSONArray hits = new JSONArray();
        for (JSONObject company : COMPANIES) {
            // A blank or missing keyword finds nothing; otherwise the trimmed keyword must occur
            // in the name with the same case, so "tech" does not find "Tech".
            if (keyword != null && !keyword.trim().isEmpty() && company.getString("name").contains(keyword.trim())) {
                hits.add(company);
            }
        }
        return StandInServer.reply("0000", null, hits);
    }
}
