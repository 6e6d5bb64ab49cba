/* Skript des Abgleichsberichts: Drucken, Filter nach Status, Lauf und Urteil, Sortieren der
   Dateitabelle und Ausblenden von Unterschieden je Schlüssel (im Browser gespeichert).
   Texte und Zustände kommen aus dem JSON-Block report-config. */
(function () {
  'use strict';
  var print = document.getElementById('print');
  if (print) print.addEventListener('click', function () { window.print(); });
  var configEl = document.getElementById('report-config');
  var table = document.getElementById('files');
  if (!configEl || !table) return;
  var cfg = JSON.parse(configEl.textContent);
  var T = cfg.text;
  var order = Object.keys(cfg.statuses);
  var groups = Array.prototype.filter.call(table.tBodies, function (b) { return b.classList.contains('fg'); });
  var details = {};
  table.querySelectorAll('tbody.detg').forEach(function (b) { details[b.getAttribute('data-i')] = b; });
  var marked = Array.prototype.slice.call(table.querySelectorAll('tr.diff[data-keys]'));
  var on = new Set(cfg.defaultOn);
  var run = '';
  var verdict = '';
  var storageOk = true;
  var hidden = new Set(load());
  var sortKey = 'path';
  var sortDir = 1;

  function fill(text, values) {
    return text.replace(/\{(\w+)\}/g, function (m, k) { return k in values ? values[k] : m; });
  }
  function load() {
    try { return JSON.parse(localStorage.getItem(cfg.storageKey) || '[]'); } catch (e) { storageOk = false; return []; }
  }
  function save() {
    try { localStorage.setItem(cfg.storageKey, JSON.stringify(Array.from(hidden))); } catch (e) { storageOk = false; }
  }
  function keys(el) {
    return JSON.parse(el.getAttribute('data-keys') || '[]');
  }
  function allHidden(list) {
    return list.length > 0 && list.every(function (k) { return hidden.has(k); });
  }
  /* Ein Paar, dessen Unterschiede alle ausgeblendet sind, gilt als gleichwertig. */
  function pairStatus(row) {
    var ps = row.getAttribute('data-ps');
    return ps === 'abweichend' && allHidden(keys(row)) ? 'gleichwertig' : ps;
  }
  function comparisons(group) {
    return Array.prototype.slice.call(group.querySelectorAll('tr[data-ps]'));
  }
  function status(group) {
    if (run) {
      var row = group.querySelector('tr[data-run="' + CSS.escape(run) + '"]');
      return row && row.hasAttribute('data-ps') ? pairStatus(row) : 'unvollstaendig';
    }
    var st = group.getAttribute('data-status');
    var rows = comparisons(group);
    if (st === 'abweichend' && rows.length && !rows.some(function (r) { return pairStatus(r) === 'abweichend'; })) {
      return 'gleichwertig';
    }
    return st;
  }
  function verdictMatches(group) {
    if (!verdict) return true;
    var want = verdict === 'none' ? '' : verdict;
    return comparisons(group).some(function (r) {
      return (!run || r.getAttribute('data-run') === run) && r.getAttribute('data-verdict') === want;
    });
  }

  function update() {
    var counts = {};
    var shown = 0;
    groups.forEach(function (group) {
      var st = status(group);
      counts[st] = (counts[st] || 0) + 1;
      var visible = on.has(st) && verdictMatches(group);
      group.hidden = !visible;
      var d = details[group.getAttribute('data-i')];
      if (d) d.hidden = !visible;
      if (visible) shown++;
      comparisons(group).forEach(function (r) {
        r.classList.toggle('dim', !!run && r.getAttribute('data-run') !== run);
      });
    });
    document.querySelectorAll('[data-filter-count]').forEach(function (n) {
      n.textContent = (counts[n.getAttribute('data-filter-count')] || 0).toLocaleString('de-DE');
    });
    var info = document.getElementById('shown');
    if (info) info.textContent = fill(shown === 1 ? T.shownOne : T.shown, { n: shown, total: groups.length });
    var empty = document.getElementById('empty');
    if (empty) empty.hidden = shown > 0;
    updateHidden();
  }

  function updateHidden() {
    table.querySelectorAll('li[data-key]').forEach(function (li) { li.hidden = hidden.has(li.getAttribute('data-key')); });
    table.querySelectorAll('td.c-df').forEach(function (cell) {
      var items = cell.querySelectorAll('li[data-key]');
      var off = cell.querySelectorAll('li[data-key][hidden]').length;
      var hid = cell.querySelector('.hid');
      if (hid) {
        hid.hidden = off === 0;
        hid.querySelector('span').textContent = fill(T.hiddenNote, { n: off });
      }
      var nov = cell.querySelector('.nov');
      if (nov) nov.hidden = !(nov.hasAttribute('data-always') || (items.length > 0 && off === items.length));
    });
    marked.forEach(function (row) {
      var off = allHidden(keys(row));
      row.classList.toggle('diff', !off);
      var sr = row.querySelector('th .sr');
      if (sr) sr.textContent = ' (' + (off ? T.diffHidden : T.diff) + ')';
    });
    var bar = document.getElementById('hk-bar');
    var list = document.getElementById('hk-list');
    if (bar && list) {
      bar.hidden = hidden.size === 0;
      list.textContent = '';
      hidden.forEach(function (key) {
        var b = document.createElement('button');
        b.type = 'button';
        b.className = 'key';
        b.title = T.restoreTitle;
        b.textContent = fill(T.restore, { key: key });
        b.addEventListener('click', function () { hidden.delete(key); save(); update(); });
        list.appendChild(b);
      });
    }
    var note = document.getElementById('hk-storage');
    if (note) note.hidden = storageOk;
  }

  function value(group, key) {
    var v = group.getAttribute('data-' + key);
    if (v === null || v === '') return null;
    if (key === 'path' || key === 'pdfa') return v;
    if (key === 'status') return order.indexOf(v);
    return parseFloat(v);
  }
  function sort(key) {
    sortDir = key === sortKey ? -sortDir : 1;
    sortKey = key;
    var sorted = groups.slice().sort(function (a, b) {
      var x = value(a, key);
      var y = value(b, key);
      if (x === null || y === null) return x === y ? 0 : x === null ? 1 : -1;
      var c = typeof x === 'string' ? x.localeCompare(y, 'de', { numeric: true }) : x - y;
      return c !== 0 ? c * sortDir : a.getAttribute('data-path').localeCompare(b.getAttribute('data-path'), 'de');
    });
    var empty = document.getElementById('empty');
    sorted.forEach(function (group) {
      table.insertBefore(group, empty);
      var d = details[group.getAttribute('data-i')];
      if (d) table.insertBefore(d, empty);
    });
    table.querySelectorAll('th button[data-sort]').forEach(function (b) {
      var active = b.getAttribute('data-sort') === key;
      b.parentNode.setAttribute('aria-sort', active ? (sortDir > 0 ? 'ascending' : 'descending') : 'none');
      b.querySelector('.dir').textContent = active ? (sortDir > 0 ? '↑' : '↓') : '';
      if (active) {
        table.setAttribute('aria-label', fill(T.tableSorted,
          { col: b.firstChild.textContent.trim(), dir: sortDir > 0 ? T.asc : T.desc }));
      }
    });
  }

  document.querySelectorAll('[data-status-toggle]').forEach(function (b) {
    b.addEventListener('click', function () {
      var id = b.getAttribute('data-status-toggle');
      var pressed = !on.has(id);
      if (pressed) on.add(id); else on.delete(id);
      b.setAttribute('aria-pressed', String(pressed));
      update();
    });
  });
  var radios = Array.prototype.slice.call(document.querySelectorAll('[data-run-filter]'));
  function choose(b) {
    radios.forEach(function (r) {
      r.setAttribute('aria-checked', String(r === b));
      r.tabIndex = r === b ? 0 : -1;
    });
    run = b.getAttribute('data-run-filter');
    update();
  }
  radios.forEach(function (b, i) {
    b.addEventListener('click', function () { choose(b); });
    b.addEventListener('keydown', function (e) {
      var step = e.key === 'ArrowRight' || e.key === 'ArrowDown' ? 1 : e.key === 'ArrowLeft' || e.key === 'ArrowUp' ? -1 : 0;
      if (!step) return;
      e.preventDefault();
      var next = radios[(i + step + radios.length) % radios.length];
      choose(next);
      next.focus();
    });
  });
  var select = document.getElementById('verdict-filter');
  if (select) select.addEventListener('change', function () { verdict = select.value; update(); });
  table.querySelectorAll('th button[data-sort]').forEach(function (b) {
    b.addEventListener('click', function () { sort(b.getAttribute('data-sort')); });
  });
  table.addEventListener('click', function (e) {
    var b = e.target.closest('button.hide');
    if (!b) return;
    hidden.add(b.closest('li[data-key]').getAttribute('data-key'));
    save();
    update();
  });
  var all = document.getElementById('hk-all');
  if (all) all.addEventListener('click', function () { hidden.clear(); save(); update(); });
  update();
})();
