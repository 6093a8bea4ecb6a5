/*
 * Patches a loaded page from the Kotlin side: each function builds a self-running script and hands
 * it to evaluateJavascript, so the work happens inside the page, not in Kotlin. Every script first
 * checks and sets its own window flag, which makes a second call on the same page a no-op, while a
 * new page starts with no flags and no hooks. The four scripts share no state and may run in any
 * order, except that the blob hook records only object URLs created after it runs. Most listeners
 * use the capture phase so they see events before page handlers can stop them.
 */
package ru.lanvivia.lanvivia

import android.webkit.WebView

/**
 * Заменяет неработающий файл-инпут в Samsung WebView:
 * перехватываем тап по области вложений (id, начинающийся с `field-attachments`)
 * и вызываем input.click() сами.
 */
fun injectSamsungWebViewOrchidFileUploadFix(webView: WebView) {
    // Taps are caught on touchend in the capture phase. The attachment root is searched for up to
    // 14 ancestors from the tap target; one that holds the icon counts only if it holds no other
    // field or button, so taps elsewhere in the same form are left alone. The file input is
    // searched for inside the root, then in up to 6 ancestors above it. Taps on the input itself
    // are left alone so the native picker does not open twice, disabled inputs are skipped, and
    // any touchend within 500 ms of the last programmatic click is ignored.
    val js = """
(function() {
  if (window.__androidSamsungOrchidUploadFixInstalled) return;
  window.__androidSamsungOrchidUploadFixInstalled = true;

  function findAttachmentRoot(el) {
    var node = el;
    for (var d = 0; d < 14 && node; d++) {
      if (node.id && node.id.indexOf('field-attachments') === 0) return node;
      if (node.querySelector) {
        var svg = node.querySelector('svg[id^="field-attachments"]');
        if (svg && !node.querySelector('input:not([type="file"]):not([type="hidden"]), textarea, select, button')) return node;
      }
      node = node.parentElement;
    }
    return null;
  }

  function findFileInput(root) {
    if (!root) return null;
    var inp = root.querySelector && root.querySelector('input[type="file"]');
    if (inp) return inp;
    var p = root.parentElement;
    for (var i = 0; i < 6 && p; i++) {
      inp = p.querySelector && p.querySelector('input[type="file"]');
      if (inp) return inp;
      p = p.parentElement;
    }
    return null;
  }

  var lastAt = 0;
  document.addEventListener('touchend', function(e) {
    if (Date.now() - lastAt < 500) return;
    var t = e.target;
    if (!t) return;
    var root = findAttachmentRoot(t);
    if (!root) return;
    var input = findFileInput(root);
    if (!input || input.disabled) return;
    if (t === input || (input.contains && input.contains(t))) return;
    lastAt = Date.now();
    try {
      input.click();
    } catch (err) {
      console.warn('orchid file upload click failed', err);
    }
  }, { capture: true, passive: true });
})();
""".trimIndent()
    // The null callback drops the script's result. The single lastAt timestamp is shared by all
    // attachment areas: after a programmatic click at 1000 ms, a tap on another area at 1300 ms is
    // still ignored, while one at 1600 ms goes through. Because the listener is passive it cannot
    // cancel the tap, so the page still receives its own touchend and click as well.
    webView.evaluateJavascript(js, null)
}

/**
 * Перехват URL.createObjectURL: созданные Blob сохраняются в window.__androidBlobStore,
 * чтобы их можно было позже скачать.
 */
fun injectBlobStoreHook(webView: WebView) {
    // createObjectURL is wrapped so the real URL is made first and returned unchanged, and
    // recording is best-effort: a failure there only logs a warning. Only Blob arguments are kept,
    // a File included since it is a Blob; other objects such as a MediaSource get a URL but no
    // entry. The order array evicts first-in first-out once it passes 200 entries: the 201st URL
    // pushes its length to 201, so the oldest URL and its Blob are dropped. Until evicted, each
    // stored Blob stays referenced from the map, so its memory is held even after the page revokes
    // the URL.
    val js = """
(function() {
  if (window.__androidBlobHookInstalled) return;
  window.__androidBlobHookInstalled = true;
  window.__androidBlobStore = new Map();
  window.__androidBlobStoreOrder = [];
  const MAX_BLOB_STORE_ITEMS = 200;
  const originalCreate = URL.createObjectURL.bind(URL);
  const originalRevoke = URL.revokeObjectURL.bind(URL);
  URL.createObjectURL = function(obj) {
    const blobUrl = originalCreate(obj);
    try {
      if (obj instanceof Blob) {
        window.__androidBlobStore.set(blobUrl, obj);
        window.__androidBlobStoreOrder.push(blobUrl);
        while (window.__androidBlobStoreOrder.length > MAX_BLOB_STORE_ITEMS) {
          const oldest = window.__androidBlobStoreOrder.shift();
          if (oldest) window.__androidBlobStore.delete(oldest);
        }
      }
    } catch (e) {
      console.warn('Blob store write failed', e);
    }
    return blobUrl;
  };
  URL.revokeObjectURL = function(blobUrl) {
    // Keep blob in local store even after revokeObjectURL.
    // Some sites revoke immediately after click; we still need access for download.
    return originalRevoke(blobUrl);
  };
})();
""".trimIndent()
    // The revoke wrapper only forwards to the real revoke, so a revoked URL no longer loads
    // through fetch or a link, while its Blob stays reachable as a map value under the same URL
    // string. Entries leave the map only through the 200-item eviction. The flag matters here: a
    // second run without it would wrap the already wrapped functions and replace the map with an
    // empty one, losing every recorded Blob.
    webView.evaluateJavascript(js, null)
}

/**
 * Bootstrap-меню в WebView Android ведут себя нестабильно
 * (координаты/overflow/фиксированные контейнеры). Переносим меню в body (portal),
 * фиксируем позицию и выравниваем над тригером, чтобы пункты были кликабельны.
 */
fun injectWebViewDropdownFix(webView: WebView) {
    // The script reacts to Bootstrap's shown and hidden dropdown events; a click on a toggle also
    // rechecks aria-expanded after 0 and 60 ms, because the toggle may be marked open only after
    // the click finishes. A menu holding the table#toggleColumn checkbox stays in its own DOM
    // place and only gets fixed positioning, with auto-close turned off on the toggle; any other
    // menu is moved to the end of body while a comment node marks where it came from. The WeakMap
    // keyed by toggle records this, so a repeated open of the same toggle returns early instead of
    // moving the menu twice.
    val js = """
(function() {
  if (window.__androidDropdownFixInstalled) return;
  window.__androidDropdownFixInstalled = true;
  window.__androidDropdownPortalMap = new WeakMap();

  function getMenuByToggle(toggle) {
    var parent = toggle && toggle.closest ? toggle.closest('.btn-group, .dropdown, .dropup') : null;
    if (!parent) return null;
    return parent.querySelector('.dropdown-menu');
  }

  function getAnchorByToggle(toggle) {
    if (!toggle) return null;
    // Если пришёл контейнер (.dropdown/.dropup), берём реальную кнопку-тогл.
    if (toggle.matches && toggle.matches('[data-bs-toggle="dropdown"]')) {
      return toggle;
    }
    if (toggle.querySelector) {
      var inner = toggle.querySelector('[data-bs-toggle="dropdown"]');
      if (inner) return inner;
    }
    var parent = toggle.closest ? toggle.closest('.btn-group, .dropdown, .dropup') : null;
    if (parent && parent.querySelector) {
      return parent.querySelector('[data-bs-toggle="dropdown"]');
    }
    return toggle;
  }

  function isColumnsMenu(menu) {
    return !!(menu && menu.querySelector && menu.querySelector('input[data-action="table#toggleColumn"]'));
  }

  function placeMenu(menu, toggle) {
    var anchor = getAnchorByToggle(toggle);
    if (!anchor) return;
    var t = anchor.getBoundingClientRect();

    // fixed + viewport coords даёт меньше "сползаний" в WebView.
    menu.style.position = 'fixed';
    menu.style.transform = 'none';
    menu.style.inset = 'auto';
    menu.style.zIndex = '2147483647';
    menu.style.display = 'block';
    menu.style.visibility = 'visible';
    menu.style.opacity = '1';
    menu.style.pointerEvents = 'auto';
    menu.style.minWidth = Math.max(220, anchor.offsetWidth || t.width) + 'px';
    menu.style.maxHeight = Math.max(140, window.innerHeight - 24) + 'px';
    menu.style.overflowY = 'auto';

    var menuHeight = menu.offsetHeight || 260;
    var menuWidth = menu.offsetWidth || Math.max(220, t.width);
    var top = t.top - menuHeight;
    var left = t.left;

    if (top < 8) top = t.bottom;
    var maxLeft = window.innerWidth - menuWidth - 8;
    if (left > maxLeft) left = Math.max(8, maxLeft);
    if (left < 8) left = 8;
    if (top + menuHeight > window.innerHeight - 8) {
      top = Math.max(8, window.innerHeight - menuHeight - 8);
    }

    menu.style.top = Math.round(top) + 'px';
    menu.style.left = Math.round(left) + 'px';
  }

  function openAsPortal(toggle) {
    try {
      var menu = getMenuByToggle(toggle);
      if (!menu) return;
      var expanded = (toggle.getAttribute('aria-expanded') || '').toLowerCase() === 'true';
      if (!expanded && !menu.classList.contains('show')) return;

      // Уже вынесено в body.
      var state = window.__androidDropdownPortalMap.get(toggle);
      if (state && state.menu === menu) {
        if (state.proxyMenu) placeMenu(state.proxyMenu, toggle);
        return;
      }

      if (isColumnsMenu(menu)) {
        // Для меню выбора колонок не закрываем dropdown на каждый клик.
        toggle.setAttribute('data-bs-auto-close', 'false');
        // Для меню колонок используем оригинальный DOM-узел (без клона),
        // чтобы Stimulus/table#toggleColumn работал нативно.
        placeMenu(menu, toggle);
        window.__androidDropdownPortalMap.set(toggle, {
          menu: menu
        });
      } else {
        // Обычные dropdown: старый режим переноса.
        var placeholder = document.createComment('android-dropdown-placeholder');
        if (menu.parentNode) {
          menu.parentNode.insertBefore(placeholder, menu);
        }
        document.body.appendChild(menu);
        window.__androidDropdownPortalMap.set(toggle, {
          menu: menu,
          placeholder: placeholder
        });
        placeMenu(menu, toggle);
      }
    } catch (e) {
      console.warn('dropdown fix failed', e);
    }
  }

  function restoreFromPortal(toggle) {
    try {
      var state = window.__androidDropdownPortalMap.get(toggle);
      if (!state) return;
      var menu = state.menu;
      var placeholder = state.placeholder;
      var proxy = state.proxyMenu;

      if (proxy && proxy.parentNode) {
        proxy.parentNode.removeChild(proxy);
      }

      if (menu && placeholder && placeholder.parentNode) {
        placeholder.parentNode.insertBefore(menu, placeholder);
      }
      if (placeholder && placeholder.parentNode) {
        placeholder.parentNode.removeChild(placeholder);
      }
      if (menu) {
        // Сбрасываем инлайн-стили workaround, чтобы Bootstrap снова управлял меню.
        menu.style.position = '';
        menu.style.transform = '';
        menu.style.inset = '';
        menu.style.zIndex = '';
        menu.style.display = '';
        menu.style.visibility = '';
        menu.style.opacity = '';
        menu.style.pointerEvents = '';
        menu.style.minWidth = '';
        menu.style.maxHeight = '';
        menu.style.overflowY = '';
        menu.style.top = '';
        menu.style.left = '';
      }
      window.__androidDropdownPortalMap.delete(toggle);
    } catch (e) {
      console.warn('dropdown restore failed', e);
    }
  }

  document.addEventListener('shown.bs.dropdown', function(e) {
    if (!e || !e.target) return;
    openAsPortal(e.target);
  }, true);

  document.addEventListener('hidden.bs.dropdown', function(e) {
    if (!e || !e.target) return;
    restoreFromPortal(e.target);
  }, true);

  // На случай, если shown.bs.dropdown не пришёл.
  document.addEventListener('click', function(e) {
    var t = e && e.target ? e.target.closest('[data-bs-toggle="dropdown"]') : null;
    if (!t) return;
    // Переносим в portal только при реальном открытии.
    setTimeout(function() {
      if ((t.getAttribute('aria-expanded') || '').toLowerCase() === 'true') openAsPortal(t);
    }, 0);
    setTimeout(function() {
      if ((t.getAttribute('aria-expanded') || '').toLowerCase() === 'true') openAsPortal(t);
    }, 60);
  }, true);
})();
""".trimIndent()
    // placeMenu tries above the anchor first: with the anchor top at 500 and a 200 px menu, top is
    // 300; with the anchor top at 100 the result -100 is under 8, so the menu drops to the
    // anchor's bottom. Left is kept 8 px inside both edges: in a 360 px viewport a 220 px menu has
    // maxLeft 132, so an anchor at left 200 places it at 132. On hide, the menu goes back before
    // its placeholder, the inline styles placeMenu set are emptied, and the map entry is removed;
    // data-bs-auto-close stays on the toggle.
    webView.evaluateJavascript(js, null)
}

/**
 * Для полей `input.service-type-search`: находит выпадающий список,
 * фиксирует его позицию под полем и добавляет ручную прокрутку touch-событиями.
 */
fun injectWebViewServiceTypeSearchFix(webView: WebView) {
    // A menu is looked up for an input in a fixed order: its following siblings with the
    // dropdown-menu class or listbox role, then the same inside the enclosing table cell, then
    // inside up to 8 ancestors, skipping the cell already searched. A menu counts as shown when it
    // has the show class, or when its computed style is displayed, not hidden and more opaque than
    // 0.01. The touch scroller is added once per menu, marked by a property on the element; its
    // touchmove listener is non-passive so preventDefault can keep the page from scrolling, and
    // moves under 3 px are ignored.
    val js = """
(function() {
  if (window.__androidServiceTypeSearchFixInstalled) return;
  window.__androidServiceTypeSearchFixInstalled = true;
  window.__androidServiceTypeStyleMap = new WeakMap();

  function findMenuForInput(input) {
    if (!input) return null;
    var el = input.nextElementSibling;
    while (el) {
      if (el.classList && el.classList.contains('dropdown-menu')) return el;
      if (el.getAttribute && el.getAttribute('role') === 'listbox') return el;
      el = el.nextElementSibling;
    }
    var cell = input.closest && input.closest('td, th');
    if (cell && cell.querySelector) {
      var m = cell.querySelector('.dropdown-menu');
      if (m) return m;
      m = cell.querySelector('[role="listbox"]');
      if (m) return m;
    }
    var container = input.parentElement;
    var depth = 0;
    while (container && depth < 8) {
      if (container.querySelector && container !== cell) {
        var m2 = container.querySelector('.dropdown-menu');
        if (m2) return m2;
        m2 = container.querySelector('[role="listbox"]');
        if (m2) return m2;
      }
      container = container.parentElement;
      depth++;
    }
    return null;
  }

  function isMenuVisible(menu) {
    if (!menu) return false;
    if (menu.classList && menu.classList.contains('show')) return true;
    var s = window.getComputedStyle(menu);
    return s.display !== 'none' && s.visibility !== 'hidden' && parseFloat(s.opacity || '1') > 0.01;
  }

  function enableForcedTouchScroll(menu) {
    if (!menu || menu.__androidForcedTouchScrollSvc) return;
    menu.__androidForcedTouchScrollSvc = true;
    var startY = 0, startScrollTop = 0, tracking = false;
    menu.addEventListener('touchstart', function(evt) {
      if (!evt.touches || !evt.touches.length) return;
      tracking = true;
      startY = evt.touches[0].clientY;
      startScrollTop = menu.scrollTop;
    }, { passive: true });
    menu.addEventListener('touchmove', function(evt) {
      if (!tracking || !evt.touches || !evt.touches.length) return;
      var delta = startY - evt.touches[0].clientY;
      if (Math.abs(delta) < 3) return;
      menu.scrollTop = startScrollTop + delta;
      evt.preventDefault();
      evt.stopPropagation();
    }, { passive: false });
    menu.addEventListener('touchend', function() { tracking = false; }, { passive: true });
  }

  function placeServiceMenu(menu, input) {
    var t = input.getBoundingClientRect();
    menu.style.position = 'fixed';
    menu.style.transform = 'none';
    menu.style.inset = 'auto';
    menu.style.zIndex = '2147483647';
    menu.style.display = '';
    menu.style.visibility = 'visible';
    menu.style.opacity = '1';
    menu.style.pointerEvents = 'auto';
    menu.style.minWidth = Math.max(220, t.width) + 'px';
    menu.style.maxHeight = Math.max(180, window.innerHeight - t.bottom - 16) + 'px';
    menu.style.overflowY = 'auto';
    menu.style.overscrollBehavior = 'contain';
    menu.style.webkitOverflowScrolling = 'touch';
    menu.style.touchAction = 'pan-y';
    menu.style.overflowX = 'hidden';
    enableForcedTouchScroll(menu);
    var mh = menu.offsetHeight || 200;
    var top = t.bottom;
    if (top + mh > window.innerHeight - 8) {
      top = Math.max(8, window.innerHeight - mh - 8);
    }
    var left = t.left;
    var mw = menu.offsetWidth || Math.max(220, t.width);
    var maxLeft = window.innerWidth - mw - 8;
    if (left > maxLeft) left = Math.max(8, maxLeft);
    if (left < 8) left = 8;
    menu.style.top = Math.round(top) + 'px';
    menu.style.left = Math.round(left) + 'px';
  }

  function clearServiceMenuStyles(menu) {
    if (!menu) return;
    menu.style.position = '';
    menu.style.transform = '';
    menu.style.inset = '';
    menu.style.zIndex = '';
    menu.style.minWidth = '';
    menu.style.maxHeight = '';
    menu.style.overflowY = '';
    menu.style.overflowX = '';
    menu.style.overscrollBehavior = '';
    menu.style.webkitOverflowScrolling = '';
    menu.style.touchAction = '';
    menu.style.top = '';
    menu.style.left = '';
    menu.style.visibility = '';
    menu.style.opacity = '';
    menu.style.pointerEvents = '';
  }

  function restoreServiceMenuStyles(input) {
    try {
      var state = window.__androidServiceTypeStyleMap.get(input);
      if (!state) return;
      clearServiceMenuStyles(state.menu);
      window.__androidServiceTypeStyleMap.delete(input);
      if (window.__androidLastServiceInput === input) window.__androidLastServiceInput = null;
    } catch (e) {
      console.warn('service-type style restore failed', e);
    }
  }

  function applyServiceMenuFix(input) {
    try {
      var menu = findMenuForInput(input);
      if (!menu || !isMenuVisible(menu)) {
        restoreServiceMenuStyles(input);
        return;
      }
      var state = window.__androidServiceTypeStyleMap.get(input);
      if (state && state.menu !== menu) {
        clearServiceMenuStyles(state.menu);
        window.__androidServiceTypeStyleMap.delete(input);
      }
      window.__androidServiceTypeStyleMap.set(input, { menu: menu });
      window.__androidLastServiceInput = input;
      placeServiceMenu(menu, input);
    } catch (e) {
      console.warn('service-type menu fix failed', e);
    }
  }

  function scheduleApply(input) {
    if (!input) return;
    setTimeout(function() { applyServiceMenuFix(input); }, 0);
    setTimeout(function() { applyServiceMenuFix(input); }, 50);
    setTimeout(function() { applyServiceMenuFix(input); }, 150);
  }

  document.addEventListener('focusin', function(e) {
    var t = e.target;
    if (t && t.matches && t.matches('input.service-type-search')) scheduleApply(t);
  }, true);

  document.addEventListener('input', function(e) {
    var t = e.target;
    if (t && t.matches && t.matches('input.service-type-search')) scheduleApply(t);
  }, true);

  document.addEventListener('click', function(e) {
    var t = e.target;
    if (!t || !t.closest) return;
    var input = t.closest('input.service-type-search');
    if (input) scheduleApply(input);
  }, true);

  var moTimer = null;
  var mo = new MutationObserver(function() {
    if (moTimer) clearTimeout(moTimer);
    moTimer = setTimeout(function() {
      moTimer = null;
      document.querySelectorAll('input.service-type-search').forEach(function(input) {
        applyServiceMenuFix(input);
      });
    }, 16);
  });
  mo.observe(document.documentElement, { attributes: true, subtree: true, attributeFilter: ['class', 'style'] });

  function repositionIfNeeded() {
    var input = window.__androidLastServiceInput;
    if (!input) return;
    var state = window.__androidServiceTypeStyleMap.get(input);
    if (!state || !state.menu || !isMenuVisible(state.menu)) return;
    placeServiceMenu(state.menu, input);
  }
  window.addEventListener('scroll', repositionIfNeeded, true);
  window.addEventListener('resize', repositionIfNeeded);
})();
""".trimIndent()
    // Each focus, typing or click on the field queues three attempts at 0, 50 and 150 ms, since
    // the list may appear later; any class or style change restarts a 16 ms timer that then checks
    // all such fields, and a hidden or missing menu gets its styles cleared. Placement puts the
    // list under the field: with innerHeight 800, the field bottom at 700 and a list 180 tall,
    // maxHeight is max(180, 84) = 180 and 700 + 180 exceeds 792, so top becomes 612. Scroll and
    // resize move only the last handled field's list. A finger moving from 400 to 340 raises
    // scrollTop by 60.
    webView.evaluateJavascript(js, null)
}
